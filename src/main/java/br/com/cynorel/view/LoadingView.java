package br.com.cynorel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.cynorel.lib.R;

/**
 * View de loading para dispositivo.
 *
 * Exibe o status do load em relação ao processamento de informação.
 */
public class LoadingView extends FrameLayout {
    private View messageView;
    private View progressView;

    public LoadingView(final Context context) {
        super(context);
    }

    public LoadingView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Aplica tamanho para o layout.
     *
     * @param params Os parâmetros do layout
     */
    @Override
    public void setLayoutParams(final ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // The height is changed after super is called, on the same params object, so it forces
        // every layout to 70dp. This relies on the view reading its params later.
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics());
    }

    /**
     * Prepara todos os componentes da LoadingView.
     */
    public void prepare(final int resId) {
        final Context context = getContext();

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        final TextView textView = new TextView(context);
        textView.setLayoutParams(params);
        textView.setText(resId);
        textView.setTextAppearance(context, R.style.TextLoading);
        messageView = textView;

        final ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setLayoutParams(params);
        progressView = progressBar;
    }

    /**
     * Remove todas as mensagens.
     */
    public void gone() {
        removeAllViews();
    }

    /**
     * Projeta a mensagem de loading.
     */
    public void showMessage() {
        removeAllViews();
        addView(messageView);
    }

    /**
     * Exibe progressão.
     */
    public void showProgress() {
        removeAllViews();
        addView(progressView);
    }
}
