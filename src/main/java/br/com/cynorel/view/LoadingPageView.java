/*
 * Shows one state at a time inside a frame: an error with a reload icon, an HTML help text, a
 * plain message, a load-more prompt or an indeterminate spinner. prepare runs from both
 * constructors and builds all five child views once. Each show method removes every child and adds
 * the chosen one, and gone leaves the frame empty. One internal click handler checks which view is
 * the current child and calls onTryAgain for the error state or onLoadMore for the load-more
 * state.
 */
package br.com.cynorel.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.cynorel.lib.R;

/**
 * View de loading de página.
 *
 * Exibe o status do load em relação a página.
 */
public class LoadingPageView extends FrameLayout {
    private View errorView;
    private View helpView;
    /**
     * Receives only the two click callbacks; while it is null, taps are ignored.
     */
    private LoadingPageView.OnClickListener listener;
    private View messageView;
    private View moreView;
    private View progressView;

    public LoadingPageView(final Context context) {
        super(context);
        prepare();
    }

    public LoadingPageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        prepare();
    }

    /**
     * Remove todas as mensagens.
     */
    public void gone() {
        removeAllViews();
    }

    /**
     * Não permite definir o ouvinte padrão.
     */
    @Override
    public final void setOnClickListener(final View.OnClickListener l) {
        // Throwing keeps callers from replacing the dispatcher that prepare installs through
        // super.setOnClickListener, which would stop both callbacks.
        throw new IllegalAccessError("You can not invoke this method.");
    }

    /**
     * Define o ouvinte das mensagens.
     *
     * @param listener O ouvinte
     */
    public void setOnClickListener(final LoadingPageView.OnClickListener listener) {
        // Can be set or changed at any time, because the click handler reads this field on each
        // tap.
        this.listener = listener;
    }

    /**
     * Exibe a mensagem de erro indicada no argumento.
     *
     * @param message A mensagem.
     */
    public void showError(final CharSequence message) {
        // Clearing first keeps exactly one child, which the click handler relies on when it reads
        // index 0.
        removeAllViews();
        ((TextView) errorView).setText(message);
        addView(errorView);
    }

    /**
     * Exibe mensagem de ajuda.
     *
     * @param resId O ID o texto
     */
    public void showHelp(final int resId) {
        removeAllViews();
        // The string resource is parsed as HTML, so markup such as bold tags is rendered rather
        // than shown as text.
        final Spanned text = Html.fromHtml(getContext().getString(resId));
        ((TextView) helpView).setText(text);
        addView(helpView);
    }

    /**
     * Exibe para usuário a opção de carregar mais.
     */
    public void showLoadMore() {
        removeAllViews();
        addView(moreView);
    }

    /**
     * Carrega mensagem indicada, no lugar da progressão.
     *
     * @param resId O ID da mensagem
     */
    public void showMessage(final int resId) {
        removeAllViews();
        ((TextView) messageView).setText(resId);
        addView(messageView);
    }

    /**
     * Exibe progressão.
     */
    public void showProgress() {
        removeAllViews();
        addView(progressView);
    }

    /**
     * Prepara todos os componentes da view.
     */
    private void prepare() {
        final Context context = getContext();
        final Resources res = getResources();
        final DisplayMetrics metrics = res.getDisplayMetrics();

        // Converts density-independent pixels to pixels, and the cast truncates the result. At a
        // density of 2.0, 5 dp gives 10 px, 70 dp gives 140 px and 8 dp gives 16 px.
        int paddingSmall = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);

        final int heightBig = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, metrics);
        // This one params object is shared by the error, message, load-more and progress views, so
        // all four are 70 dp tall, wrap their width and sit centered. Changing it changes every
        // one of them.
        final FrameLayout.LayoutParams paramsBig = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, heightBig, Gravity.CENTER);

        final Drawable icon = res.getDrawable(R.drawable.ic_body_reload);
        // setCompoundDrawables draws with the drawable's current bounds, so they are set to its
        // intrinsic size. The error and load-more views reuse this same instance.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());

        final TextView errorTextView = new TextView(context);
        errorTextView.setCompoundDrawables(icon, null, null, null);
        errorTextView.setGravity(Gravity.CENTER_VERTICAL);
        errorTextView.setLayoutParams(paramsBig);
        errorTextView.setPadding(paddingSmall, 0, paddingSmall, 0);
        errorTextView.setTextAppearance(context, R.style.TextLoading);
        errorView = errorTextView;

        final int paddingBig = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);

        // No layout params are set here, so the help view gets the frame's defaults when it is
        // added.
        final TextView helpTextView = new TextView(context);
        helpTextView.setGravity(Gravity.CENTER_VERTICAL);
        helpTextView.setPadding(paddingBig, paddingBig, paddingBig, paddingBig);
        helpTextView.setTextAppearance(context, R.style.TextListHelp);
        helpView = helpTextView;

        final TextView messageTextView = new TextView(context);
        messageTextView.setGravity(Gravity.CENTER);
        messageTextView.setLayoutParams(paramsBig);
        messageTextView.setTextAppearance(context, R.style.TextLoading);
        messageView = messageTextView;

        final TextView moreTextView = new TextView(context);
        moreTextView.setCompoundDrawables(icon, null, null, null);
        moreTextView.setGravity(Gravity.CENTER);
        moreTextView.setLayoutParams(paramsBig);
        moreTextView.setText(R.string.Load_more);
        moreTextView.setTextAppearance(context, R.style.TextLoading);
        moreView = moreTextView;

        // Wrapping the spinner in a 70 dp frame gives the progress state the same height as the
        // text states, with the spinner centered.
        final FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(paramsBig);
        final FrameLayout.LayoutParams paramsCenter = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        final ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setLayoutParams(paramsCenter);
        frameLayout.addView(progressBar);
        progressView = frameLayout;

        // Calling super bypasses this class's throwing override, so the internal dispatcher can
        // still be installed.
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (listener != null) {
                    // After gone() there are no children and getChildAt(0) returns null, which
                    // matches neither state. Clicks on help, message or progress do nothing.
                    final View viewInstance = getChildAt(0);
                    if (errorView.equals(viewInstance)) listener.onTryAgain();
                    else if (moreView.equals(viewInstance)) listener.onLoadMore();
                }
            }
        });
    }

    /**
     * Ouvinte da mensagem para o usuário.
     */
    public interface OnClickListener {
        void onLoadMore();

        void onTryAgain();
    }
}
