/*
 * Runs StartActivity under Robolectric with native graphics, then prints its view tree and writes
 * a screenshot of its window. It then opens the ScanWV menu, lists the names of the visible items
 * and captures the screen again. Last, it grants the camera permission and registers a back camera
 * before CameraActivity is set up, then dumps and captures that screen too. The print method walks
 * a view tree recursively, and save renders a view into a PNG file.
 */
package com.belsarix.webscan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import com.belsarix.barcodescansdk.CameraActivity;
import com.belsarix.barcodescansdk.ScanHostsTest;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (not one of the tests): starts StartActivity in its host, Robolectric,
 * then the library's CameraActivity on a registered back camera, writes the screens to PNGs under
 * target/ and prints what they show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void show() throws Exception {
        StartActivity activity = StartActivityTest.start();
        View root = activity.getWindow().getDecorView();
        System.out.println("StartActivity shows:");
        print(root.findViewById(android.R.id.content), "  ");
        save(root, "target/start-screen.png");

        // The menu is opened through this overlay, and its _menu field is read directly to list
        // what the tap revealed.
        ScanWV overlay = activity.findViewById(R.id.scanwv);
        StartActivityTest.openMenu(overlay);
        System.out.println("After a tap on the menu button, the menu lists:");
        for (int i = 0; i < overlay._menu.getVisibleItemsCount(); i++)
            System.out.println("  " + overlay._menu.getVisibleItem(i)._name);
        save(root, "target/start-menu.png");

        Application app = RuntimeEnvironment.getApplication();
        // The grant comes before setup() so that CameraActivity already holds the permission when
        // its lifecycle runs.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class);
        // The camera is registered on the instance that get() returns before setup() drives its
        // lifecycle, so it is present during creation.
        ScanHostsTest.registerBackCamera(controller.get());
        CameraActivity camera = controller.setup().get();
        View cameraRoot = camera.getWindow().getDecorView();
        System.out.println("CameraActivity (the library's scanning screen, back camera registered) shows:");
        print(cameraRoot.findViewById(android.R.id.content), "  ");
        save(cameraRoot, "target/camera-screen.png");
    }

    static void print(View v, String indent) {
        // Only views with a real id get a name, because looking up the entry name for NO_ID would
        // throw.
        String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
        // Robolectric's WebView draws nothing, so the shadow's last loaded URL stands in for its
        // content.
        String url = v instanceof WebView ? " (no renderer here; loaded: " + shadowOf((WebView) v).getLastLoadedUrl() + ")" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + " " + v.getWidth() + "x" + v.getHeight() + url);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    static void save(View v, String path) throws Exception {
        // The view must already be laid out, since a width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        // The target directory must exist beforehand, or opening the stream fails.
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + path);
    }
}
