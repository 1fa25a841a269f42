package br.com.cynorel.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import br.com.cynorel.lib.R;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Ferramenta de desenhar rabisco no mapa.
 * <p>
 * Utilizando para ação de polígono na grid.
 * <p>
 * <pre>
 * Fluxo:
 *
 * 1. touchDown
 * 2. touchMove
 * 3. touchUp
 * 4. onDrawFinished
 * </pre>
 */
public class MapFingerDrawView extends View {
    private static final float TOUCH_TOLERANCE = 10f;
    private ArrayList<LatLng> geoPoints;
    private float mX;
    private float mY;
    private MapFingerDrawView.OnDrawListener listener;
    private Paint paint;
    private ArrayList<Point> points;
    private Projection projection;

    public MapFingerDrawView(final Context context) {
        super(context);
    }

    public MapFingerDrawView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Desenha o caminho por meio dos pontos coletados.
     *
     * @param canvas O container do caminho
     */
    @Override
    public void draw(final Canvas canvas) {
        // Points is null between gestures, so nothing is drawn while no finger is down.
        if (points != null) {
            int index = 0;
            final Path path = new Path();
            int prevX = -1;
            int prevY = -1;

            while (index < points.size()) {
                final Point point = points.get(index);
                final int x = point.x;
                final int y = point.y;

                // Each segment uses the previous point as the control point of a quadratic curve,
                // which smooths the jagged touch samples.
                if (index > 0) path.quadTo(prevX, prevY, x, y);
                else path.moveTo(x, y);

                prevX = x;
                prevY = y;
                index++;
            }

            canvas.drawPath(path, paint);
        }
    }

    /**
     * Aciona os eventos do toque.
     *
     * @param event O evento do toque
     * @return Indicador de toque consumido
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Every touch is consumed (the method returns true), so the map under this view
                // gets no gestures while it is shown.
                touchDown(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                touchMove(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                touchUp();
                break;
        }
        // Returning true keeps the view receiving MOVE and UP events after DOWN.
        return true;
    }

    /**
     * Obtém os pontos como coordenadas geográficas.
     *
     * @return A lista com os pontos
     */
    public List<LatLng> getGeoPoints() {
        return geoPoints;
    }

    /**
     * Prepara os componentes da View.
     *
     * @param map O mapa
     */
    public void prepare(final GoogleMap map) {
        // The projection is captured once, so if the camera moves after prepare(), later points
        // convert with the old projection. prepare() must run before any touch.
        projection = map.getProjection();

        final Resources res = getResources();

        final Paint p = new Paint();
        p.setAntiAlias(true);
        p.setDither(true);
        p.setColor(res.getColor(R.color.map_draw));
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(res.getDimension(R.dimen.map_route_width));
        paint = p;
    }

    /**
     * Define o ouvinte do rabisco.
     *
     * @param listener A instância do ouvinte
     */
    public void setOnDrawListener(final OnDrawListener listener) {
        this.listener = listener;
    }

    /**
     * Primeiro ponto de acionamento da função.
     * <p>
     * Nele é marcado a inicialização do rabisco.
     *
     * @param x O local em x
     * @param y O local em y
     */
    private void touchDown(final float x, final float y) {
        // The first move is measured against this point, not the end of the previous gesture.
        mX = x;
        mY = y;
        final Point p = new Point((int) x, (int) y);
        points = new ArrayList<>();
        points.add(p);
        invalidate();

        final LatLng geoPoint = projection.fromScreenLocation(p);
        geoPoints = new ArrayList<>();
        geoPoints.add(geoPoint);
    }

    /**
     * Método controlador do movimento.
     *
     * @param x O local em x
     * @param y O local em y
     */
    private void touchMove(final float x, final float y) {
        final float dx = Math.abs(x - mX);
        final float dy = Math.abs(y - mY);

        // A point is recorded only after a 10 px move on either axis, which limits how many points
        // reach the listener.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mX = x;
            mY = y;
            final Point p = new Point((int) x, (int) y);
            points.add(p);
            invalidate();

            final LatLng geoPoint = projection.fromScreenLocation(p);
            geoPoints.add(geoPoint);
        }
    }

    /**
     * Último ponto de acionamento da função.
     * <p>
     * Neste momento é chamado o ouvinte.
     */
    private void touchUp() {
        // The screen points are cleared, but geoPoints is kept and returned by getGeoPoints until
        // the next DOWN.
        points = null;
        invalidate();
        if(listener != null) listener.onDrawFinished(geoPoints);
    }

    /**
     * Ouvinte do rabisco.
     */
    public interface OnDrawListener {
        void onDrawFinished(List<LatLng> geoPoints);
    }
}
