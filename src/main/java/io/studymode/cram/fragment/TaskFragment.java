package io.studymode.cram.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

/**
 * Headless fragment, retained across configuration changes, that drives auto-play: once started
 * it reports a progress tick every second to its activity until cancelled.
 */
public class TaskFragment extends Fragment {

    public interface TaskCallbacks {
        void onPreExecute();

        void onProgressUpdate(int percent);

        void onCancelled();

        void onPostExecute();
    }

    private static final long TICK_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TaskCallbacks callbacks;
    private boolean running;
    private int ticks;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            ticks++;
            if (callbacks != null) callbacks.onProgressUpdate(ticks);
            // A callback may have cancelled the task; only a running task posts the next tick.
            if (running) handler.postDelayed(this, TICK_MS);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        callbacks = (TaskCallbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancel();
    }

    /**
     * Starts the ticks; a task already running keeps its schedule.
     */
    public void start() {
        if (running) return;
        running = true;
        ticks = 0;
        if (callbacks != null) callbacks.onPreExecute();
        handler.postDelayed(tick, TICK_MS);
    }

    public void cancel() {
        if (!running) return;
        running = false;
        handler.removeCallbacks(tick);
        if (callbacks != null) callbacks.onCancelled();
    }
}
