/*
 * Stand-in for CameraX (not served here): a camera that gives a plain image. Only the members the
 * app calls.
 */
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class ProcessCameraProvider {
    private static final ProcessCameraProvider instance = new ProcessCameraProvider();

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(instance);
    }

    /**
     * Owner and selector are ignored; CameraX also returns the bound Camera, this returns nothing.
     */
    public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        for (UseCase useCase : useCases) useCase.bound = true;
    }
}
