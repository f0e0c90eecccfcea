/*
 * Drives the app from its launcher page through the given steps inside Robolectric. After each
 * step it idles the main looper, delivers the service starts the step caused, and follows any page
 * it opened or leaves one that finished. The stack's top is always the page the next step acts on.
 * The services map holds one instance per service class, so the binders registered up front and
 * later start commands reach the same object. The server is stopped in finally, even when a step
 * throws.
 */
package com.mivorio.dev455392.app1073054;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start on its host, Robolectric: launches the manifest's launcher page, runs the steps
 * given in -Dsteps (separated by ';'), prints what the screen then shows and writes it to
 * target/screen.png. Steps: page:TITLE (open a page from the navigation drawer), tap:ID (tap the
 * view with that id), text:LABEL (tap the view or menu item showing that text, in a dialog first), row:N (tap row N of the list),
 * hold:N or hold:ID (long-press row N or the view with that id, opening its context menu), menu:ID (pick that menu item),
 * wait:SECONDS (let that much time pass), back. Every media source plays {@link AppHost#DURATION} ms.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * Top is the current page. open pushes it and follow pops it.
     */
    private final Deque<Activity> stack = new ArrayDeque<>();
    /**
     * Keyed by class name; each service class is created at most once.
     */
    private final Map<String, Service> services = new HashMap<>();

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Registered before the first page opens, because pages bind during setup.
        bindable(AudioService.class, "audio.action.START", "audio.action.PLAY");
        bindable(AudioCacheService.class, "AudioCache.action.START");
        AppHost.ensureServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A preparation delay of 0 means every source reports DURATION at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AppHost.DURATION, 0));
        try {
            open(launch);
            deliver();
            // With no property the split yields one empty step, which is skipped.
            for (String step : System.getProperty("steps", "").split(";")) {
                step = step.trim();
                if (!step.isEmpty()) {
                    System.out.println("> " + step);
                    run(step);
                    // The order matters: posted main-thread work runs first, then the service
                    // starts it caused, then any page those started is followed.
                    idle();
                    deliver();
                    follow();
                }
            }
            show();
        } finally {
            AppHost.stopServer();
        }
    }

    /** The host's part for a service the pages bind: it runs, and a bind with one of its actions hands back its binder. */
    private void bindable(Class<? extends Service> type, String... actions) {
        // The same instance answers every listed action, so all binds share its state.
        Service service = Robolectric.buildService(type).create().get();
        services.put(type.getName(), service);
        for (String action : actions) {
            Intent intent = new Intent("com.mivorio.dev455392.app1073054." + action, null, RuntimeEnvironment.getApplication(), type);
            // A bind with an intent equal to this one, with the same action and component, is
            // handed the binder from onBind.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
    }

    /**
     * Delivers the intents the step sent to services, as the framework would. An IntentService
     * (the playlist managers) handles each on its worker thread, which is waited for.
     */
    private void deliver() throws Exception {
        // Keeps pulling until none are left, so starts sent while a service is being handled are
        // delivered in the same loop.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                // A service that was not registered as bindable is created on its first start.
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
            }
            Service service = services.get(name);
            // Flags are 0 and the startId is always 1.
            service.onStartCommand(intent, 0, 1);
            if (service instanceof IntentService) {
                // An IntentService's onStartCommand only queues the intent on its private looper.
                // Idling that looper, reached by field name through reflection, is what runs
                // onHandleIntent.
                shadowOf(ReflectionHelpers.<Looper>getField(service, "mServiceLooper")).idle();
            }
            // Then the main-thread work the service posted, such as broadcasts, runs before the
            // next intent.
            idle();
        }
    }

    private void open(Intent intent) throws Exception {
        Class<? extends Activity> page = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(page, intent).setup().get();
        // A phone's removeDialog dismisses the dialog as well; Robolectric's only forgets it
        ReflectionHelpers.setField(shadowOf(activity), "dialogForId", new HashMap<Integer, Dialog>() {
            @Override
            public Dialog remove(Object id) {
                Dialog dialog = super.remove(id);
                if (dialog != null) {
                    dialog.dismiss();
                }
                return dialog;
            }
        });
        stack.push(activity);
        idle();
    }

    private void run(String step) {
        Activity page = stack.peek();
        // The argument is everything after the first colon; "back" gets "". A step that matches no
        // prefix does nothing.
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        if (step.startsWith("page:")) {
            ListView list = (ListView) page.findViewById(R.id.drawer_list);
            for (int i = 0; i < list.getCount(); i++) {
                // Items are compared with equals against the title, and every matching position is
                // clicked.
                if (arg.equals(list.getItemAtPosition(i))) {
                    list.performItemClick(null, i, i);
                }
            }
        } else if (step.startsWith("tap:")) {
            page.findViewById(id(arg)).performClick();
        } else if (step.startsWith("text:")) {
            // Dialogs are searched first, and the first showing dialog with a match ends the step;
            // only then the page itself.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && tapText(dialog.getWindow().getDecorView(), arg)) {
                    return;
                }
            }
            tapText(page.getWindow().getDecorView(), arg);
        } else if (step.startsWith("row:")) {
            row(page, Integer.parseInt(arg)).performClick();
        } else if (step.startsWith("hold:")) {
            (arg.matches("\\d+") ? row(page, Integer.parseInt(arg)) : page.findViewById(id(arg))).performLongClick();
        } else if (step.startsWith("wait:")) {
            // Moves the main looper's clock forward, running tasks that fall due in that time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(arg)));
        } else if (step.startsWith("menu:")) {
            shadowOf(page).clickMenuItem(id(arg));
        } else if (step.equals("back")) {
            page.onBackPressed();
        }
    }

    private View row(Activity page, int position) {
        RecyclerView list = (RecyclerView) page.findViewById(id("recycler"));
        // measure(0, 0) is UNSPECIFIED in both directions. The layout that follows is what makes
        // the RecyclerView bind view holders.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the view showing the text; in a list (a context menu's items), its row is picked. */
    private boolean tapText(View view, String text) {
        // The match is case-insensitive on the whole text, depth-first; the first view found is
        // used.
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            // Walks up from the text view. If an ancestor sits directly in an AdapterView, that
            // row is clicked through the list, so the list's item listener fires instead of the
            // text view's own click.
            for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
                if (row.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) row.getParent();
                    int position = list.getPositionForView(row);
                    return list.performItemClick(row, position, list.getItemIdAtPosition(position));
                }
            }
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private int id(String name) {
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
        // A name the app does not define is looked up among the platform's own ids. 0 results if
        // neither has it.
        return id != 0 ? id : RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "android");
    }

    /** Follows a page that the step started, or returns to the one below a page that finished. */
    private void follow() throws Exception {
        // Only the top page's next started activity is checked. An intent without a component is
        // not followed.
        Intent next = shadowOf(stack.peek()).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            open(next);
            // The new page may have started services during setup, so they are delivered at once.
            deliver();
        } else if (stack.peek().isFinishing() && stack.size() > 1) {
            stack.pop();
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void show() throws Exception {
        Activity page = stack.peek();
        assertNotNull(page);
        System.out.println("Page: " + page.getClass().getSimpleName() + " \"" + page.getTitle() + "\"");
        View window = page.getWindow().getDecorView();
        print(window, "  ");
        // createBitmap rejects a width or height of 0, so a window not yet laid out still gets a 1
        // by 1 picture.
        Bitmap shot = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        window.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("Dialog:");
                View decor = dialog.getWindow().getDecorView();
                print(decor, "  ");
                canvas.save();
                // Each showing dialog is drawn centered over the page, as a dialog appears on
                // screen.
                canvas.translate((window.getWidth() - decor.getWidth()) / 2f, (window.getHeight() - decor.getHeight()) / 2f);
                decor.draw(canvas);
                canvas.restore();
            }
        }
        // The latest toast of the whole run, not only of the last step.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    private void print(View view, String indent) {
        // A view that is not VISIBLE hides its whole subtree from the printout.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        // The drawer list's children are not printed, so its entries do not clutter the listing.
        if (view instanceof ViewGroup && view.getId() != R.id.drawer_list) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
