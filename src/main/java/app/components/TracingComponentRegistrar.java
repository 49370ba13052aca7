/*
 * Builds a new component list from a registrar, keeping the original order. Each component with a
 * non-null name is swapped for a copy whose factory pushes a trace under that name, runs the
 * original factory on the container, then pops the trace. Components without a name are added
 * unchanged.
 */
package app.components;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;
import com.google.firebase.tracing.FirebaseTrace;

import java.util.ArrayList;
import java.util.List;

/*
 * Wraps the factory of every named component so that creating it runs inside a trace scope.
 */
public class TracingComponentRegistrar implements ComponentRegistrarProcessor {

    @Override
    public List processRegistrar(ComponentRegistrar componentRegistrar) {

        List<Component> components = (List) componentRegistrar.getComponents();
        List newComponents = new ArrayList();

        for (Component component : components) {
            String name = component.getName();
            if (name != null) {
                // The lambda captures this separate variable because component is reassigned on
                // the next line and so could not be captured.
                Component original = component;
                component = component.withFactory(container -> runTraced(name, original, container));
            }
            newComponents.add(component);
        }

        return newComponents;
    }

    private static Object runTraced(String name, Component componentFactory, ComponentContainer container) {
        try {
            FirebaseTrace.pushTrace(name);
            return componentFactory.getFactory().create(container);
        } finally {
            FirebaseTrace.popTrace();
        }
    }

}
