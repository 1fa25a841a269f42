/*
 * Extends ListView to detect a quick downward fling that starts while the first row is visible,
 * and reports it through OnSwipeListener. Each constructor calls init to derive a pixel threshold
 * from the screen height. onTouchEvent then checks down, move and up events against that threshold
 * and a 500 ms window. Every touch is still passed on to ListView, so normal scrolling keeps
 * working.
 */
package br.com.cynorel.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import br.com.cynorel.lib.R;

/**
 * Lista vertical extendida com funcionalidade de arrasto rápido para baixo.
 *
 * Utilizado para ativar ações na ListView.
 */
public class ListSwipeView extends ListView {
    /**
     * Maximum milliseconds from ACTION_DOWN to ACTION_UP for a gesture to count.
     */
    private static final int INTERVAL = 500;

    private float lastY;
    private OnSwipeListener listener;
    private boolean stateRefreshEnabed;
    private long startMillis;
    private float startY;
    private int threshold;

    public ListSwipeView(final Context context) {
        super(context);
        init();
    }

    public ListSwipeView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ListSwipeView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (listener != null) {
            final float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Only gestures that start with the first row visible can fire, and this is
                    // not rechecked on up.
                    stateRefreshEnabed = this.getFirstVisiblePosition() == 0;
                    startMillis = System.currentTimeMillis();
                    startY = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // An upward move resets the start point, so only the last downward run is
                    // measured.
                    if (lastY > y) startY = y;
                    lastY = y;
                    break;
                case MotionEvent.ACTION_UP:
                    // With a 480 px threshold, lifting 500 px below startY within 300 ms fires the
                    // listener. Lifting 400 px below, or after 600 ms, does not.
                    if (stateRefreshEnabed && ((y - startY) > threshold) && ((System.currentTimeMillis() - startMillis) <= INTERVAL))
                        listener.onListSwipe();
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Define o ouvinte de eventos para o arrasto.
     *
     * @param listener A instância do ouvinte
     */
    public void setOnSwipeListener(final OnSwipeListener listener) {
        this.listener = listener;
    }

    /**
     * Calcula a distância mínima do arrasto conforme a altura da tela.
     */
    private void init() {
        final Resources res = getResources();
        final int divisor = res.getInteger(R.integer.list_swipe_threshold_divisor);
        // This is integer division, so the divisor resource must be nonzero. A 1920 px tall screen
        // with divisor 4 gives 480 px.
        threshold = res.getDisplayMetrics().heightPixels / divisor;
    }

    /**
     * Ouvinte para o arrasto.
     */
    public interface OnSwipeListener {
        void onListSwipe();
    }
}
