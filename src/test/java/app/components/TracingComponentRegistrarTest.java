/*
 * Checks that processRegistrar keeps the registrar's order, replaces a named component with one
 * under the same name whose factory yields the original's object, and passes an unnamed component
 * through as the same instance.
 */
package app.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TracingComponentRegistrarTest {

    @Test
    public void wrapsNamedFactoriesAndKeepsUnnamedOnes() {
        Component<String> named = Component.builder(String.class).name("named").factory(c -> "made").build();
        Component<Integer> unnamed = Component.builder(Integer.class).factory(c -> 7).build();
        ComponentRegistrar registrar = () -> Arrays.asList(named, unnamed);

        List<Component<?>> out = new TracingComponentRegistrar().processRegistrar(registrar);

        assertEquals(2, out.size());
        // the named one gets a new factory that still makes the original's object
        assertEquals("made", out.get(0).getFactory().create(null));
        assertEquals("named", out.get(0).getName());
        // assertSame, not assertEquals: the unnamed component must be the very object given, not a
        // copy.
        assertSame(unnamed, out.get(1));
    }
}
