/*
 * Starts the app inside Robolectric as a single test and reports what its main screen shows. It
 * looks up the launcher activity through the package manager, takes it through its start-up
 * lifecycle, gives it window focus and lets six seconds of main-looper time pass. When that
 * activity is MainActivity, it prints each tab's title and loaded URL and the user-center URL.
 * Then it reports whether the bind-school button is visible and saves the window as a PNG.
 */
package com;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.tallezo.jxgj.R;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as its host: launches the manifest's MAIN/LAUNCHER activity under
 * the manifest's application, lets its start-up run, prints the main screen and writes its PNG.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup drives create, start, postCreate, resume and visible, so the window has its views
        // and sizes before anything is drawn.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        controller.windowFocusChanged(true);
        // Advances the paused main-looper clock, running posted and delayed tasks that fall due
        // within six seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Activity activity = controller.get();

        System.out.println("application: " + activity.getApplication().getClass().getName());
        System.out.println("activity:    " + activity.getClass().getName());
        if (activity instanceof MainActivity) {
            MainActivity main = (MainActivity) activity;
            for (int i = 0; i < main.fragmentList.size(); i++) {
                MyFragment tab = (MyFragment) main.fragmentList.get(i);
                // Tab 0 takes its title from view1 and every other tab from view3, so a third tab
                // would also print view3's text.
                TextView title = i == 0 ? main.view1 : main.view3;
                // Prefers the last URL loaded into webView, then into webView2, and falls back to
                // the tab's own url when neither view exists.
                String url = tab.webView != null ? shadowOf(tab.webView).getLastLoadedUrl()
                        : tab.webView2 != null ? shadowOf(tab.webView2).getLastLoadedUrl() : tab.url;
                System.out.println("tab " + (i + 1) + ":       " + title.getText() + " -> " + url);
            }
            System.out.println("user center: " + shadowOf(main.userCenterView).getLastLoadedUrl());
        }
        // bind is null when the launched activity's layout has no such id, which prints false.
        View bind = activity.findViewById(R.id.btn_bind_school);
        System.out.println("bind-school button shows: " + (bind != null && bind.getVisibility() == View.VISIBLE));

        View window = activity.getWindow().getDecorView();
        // The size comes from the layout passes run by setup; a zero width or height would make
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory. PNG is lossless, so the quality argument
        // of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture:     target/main-screen.png");
    }
}
