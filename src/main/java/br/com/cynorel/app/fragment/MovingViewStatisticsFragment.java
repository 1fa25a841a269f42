/*
 * Shows price statistics for one entity in a two-column table, and lets the user pick a search
 * radius from a spinner. onCreate reads the entity type and id from the arguments and computes the
 * label margin and row padding; onCreateView builds the spinner, preselected from the stored
 * radius index; onActivityCreated starts loader 0 with the radius value mapped from that index.
 * When the loader delivers, the table is rebuilt, and values that carry an id become links to that
 * entity. Choosing another radius stores the new index, shows the progress bar and restarts the
 * loader.
 */
package br.com.cynorel.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.cynorel.content.loader.StatisticsLoader;
import br.com.cynorel.content.model.Statistics;
import br.com.cynorel.content.preferences.MovingPreferences;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.AppUtils;
import br.com.cynorel.utils.FormatUtils;

public class MovingViewStatisticsFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Statistics>, AdapterView.OnItemSelectedListener {

    /** The entity type argument */
    public static final String ARG_ENTITY = "entity";

    /** The entity id argument */
    public static final String ARG_ENTITY_ID = "entityId";

    /** The radius key to use on the loader arguments */
    private static final String KEY_RADIUS = "radius";
    /** The TableRow params to use on the label cells */
    private static final TableRow.LayoutParams labelParams = new TableRow.LayoutParams();

    /**
     * One listener is shared by every link cell. It reads the Long tag that addTableRowLink stores
     * and opens the view screen for this fragment's entity type with that id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The cast holds because only cells built by addTableRowLink register this listener,
            // and each of them gets a Long tag.
            long id = (Long)v.getTag();
            AppUtils.startViewActivity(getActivity(), entity, id);
        }

    };

    /** The entity type to load */
    private int entity;
    /** The entity Id to use */
    private long entityId;
    /** The table to fill */
    private TableLayout tableLayout;
    /** The progress bar. */
    private ProgressBar progress;
    /** The text to show the exceptions in case it happens */
    private TextView textError;
    /** The spinner to choose the radius */
    private Spinner spinner;

    /** The computed row padding (computed once) */
    protected int rowPadding;

    /**
     * Constructor.
     */
    public MovingViewStatisticsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The fragment must be created with an arguments Bundle, or getArguments returns null and
        // this throws. Missing keys read as 0.
        entity = args.getInt(ARG_ENTITY);
        entityId = args.getLong(ARG_ENTITY_ID);

        Resources resources = getResources();
        // The label margin is 40 dip, converted to pixels; at a display density of 2.0 that gives
        // 80 pixels. labelParams is static, so every instance shares the value and each onCreate
        // rewrites it.
        int size = 40;
        float labelMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                size, resources.getDisplayMetrics());
        labelParams.rightMargin = (int) labelMargin;
        // getDimension returns pixels as a float, which is truncated here and used as the top and
        // bottom padding of every cell.
        rowPadding = (int) resources.getDimension(R.dimen.table_row_padding);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with id 0, for example after a configuration
        // change, and then ignores these arguments. onCreateLoader runs only when no loader
        // exists.
        getLoaderManager().initLoader(0, getLoaderArgs(), this);
    }

    @Override
    public Loader<Statistics> onCreateLoader(int id, Bundle args) {
        Activity activity = getActivity();
        // The radius is the actual value from statistics_radius_values, not the spinner position.
        int radius = args.getInt(KEY_RADIUS);
        return new StatisticsLoader(activity, entity, entityId, radius);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Activity activity = getActivity();
        View view = inflater.inflate(R.layout.moving_view_statistics, container, false);
        // The preference holds a spinner position, not a radius value. getLoaderArgs and
        // onItemSelected map that position to a value.
        int selectedRadius = MovingPreferences.getInstance(activity).getStatisticsRadius();

        ArrayAdapter<CharSequence> adapter =
                ArrayAdapter.createFromResource(activity,
                        R.array.statistics_radius, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner = (Spinner)view.findViewById(R.id.statisticRadius);
        spinner.setAdapter(adapter);
        // Setting the stored position can fire onItemSelected with that same position. The
        // comparison in onItemSelected keeps that call from restarting the loader.
        spinner.setSelection(selectedRadius);
        spinner.setOnItemSelectedListener(this);

        tableLayout = (TableLayout) view.findViewById(R.id.statisticTable);
        progress = (ProgressBar) view.findViewById(R.id.statisticProgress);
        textError = (TextView) view.findViewById(R.id.statisticError);
        return view;
    }

    @Override
    public void onLoadFinished(Loader<Statistics> loader, Statistics data) {
        // The progress bar is hidden on both success and failure.
        progress.setVisibility(View.GONE);
        // The cast holds because onCreateLoader only ever builds a StatisticsLoader.
        Exception exception = ((StatisticsLoader)loader).getException();
        // On failure only the message is shown. The table keeps whatever rows it had, which is
        // none after a radius change, because onItemSelected clears it.
        if (exception != null) {
            textError.setVisibility(View.VISIBLE);
            textError.setText(exception.getMessage());
        } else {
            Activity activity = getActivity();
            // The table is cleared before it is refilled, so repeated deliveries do not duplicate
            // rows.
            tableLayout.removeAllViews();
            // Each statistic is skipped when null. Rows appear in a fixed order: highest, median,
            // lowest, then average per square metre. A value with an id gets a link row; one
            // without an id gets a plain row.
            if (data.expensiveValue != null) {
                String value = FormatUtils.formatPrice(activity, data.expensiveValue);
                if (data.expensiveId == null) {
                    addTableRow(tableLayout, R.string.bigger_value, value);
                } else {
                    addTableRowLink(tableLayout, R.string.bigger_value, value, data.expensiveId);
                }
            }
            if (data.medianValue != null) {
                String value = FormatUtils.formatPrice(activity, data.medianValue);
                if (data.medianId == null) {
                    addTableRow(tableLayout, R.string.median_value, value);
                } else {
                    addTableRowLink(tableLayout, R.string.median_value, value, data.medianId);
                }
            }
            if (data.cheaperValue != null) {
                String value = FormatUtils.formatPrice(activity, data.cheaperValue);
                if (data.cheaperId == null) {
                    addTableRow(tableLayout, R.string.smaller_value, value);
                } else {
                    addTableRowLink(tableLayout, R.string.smaller_value, value, data.cheaperId);
                }
            }
            // The average per square metre has no id and is always a plain row.
            if (data.averageM2 != null) {
                String value = FormatUtils.formatPrice(activity, data.averageM2);
                addTableRow(tableLayout, R.string.average_m2, value);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Statistics> loader) {
        // The rows are dropped because the data they show is no longer valid.
        tableLayout.removeAllViews();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        MovingPreferences preferences = MovingPreferences.getInstance(getActivity());
        // Nothing happens when the position equals the stored one. For example, with 2 stored, the
        // spinner setup at selection 2 triggers no reload.
        if (position != preferences.getStatisticsRadius()) {
            preferences.getEditor().putInt("statisticsRadius", position)
                .commit();
            tableLayout.removeAllViews();
            progress.setVisibility(View.VISIBLE);
            textError.setVisibility(View.GONE);
            Bundle args = new Bundle();
            // The position indexes statistics_radius_values, so that array must match
            // statistics_radius in order and length.
            args.putInt(KEY_RADIUS, getResources().getIntArray(R.array.statistics_radius_values)[position]);
            // restartLoader discards the current loader and calls onCreateLoader again with these
            // arguments.
            getLoaderManager().restartLoader(0, args, this);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Unused
    }

    /**
     * Add a table row to the given table layout.
     * 
     * @param layout The table layout to add the row
     * @param title The id of the title resource
     * @param value The value to set
     */
    private void addTableRow(TableLayout layout, int title, String value) {
        // A label cell using the shared labelParams margin and a value cell are built with the
        // same padding, then appended as one row.
        Context context = layout.getContext();
        // The title text view
        TextView textView = new TextView(context);
        textView.setLayoutParams(labelParams);
        textView.setText(title);
        textView.setPadding(2, rowPadding, 2, rowPadding);
        textView.setTextAppearance(context, R.style.TextLabel);

        // The value text view
        TextView valueView = new TextView(context);
        valueView.setTextAppearance(context, R.style.TextInfo);
        valueView.setPadding(2, rowPadding, 2, rowPadding);
        valueView.setText(value);

        // The table row
        TableRow row = new TableRow(context);
        row.addView(textView);
        row.addView(valueView);
        layout.addView(row);
        // After the row is added, the child count is its 1-based position. Row 1 (count 1) gets
        // line_upper, row 2 (count 2) gets line_even_upper, and so on, alternating. The stripes
        // start fresh because onLoadFinished clears the table first.
        if ((layout.getChildCount() & 1) == 0) {
            row.setBackgroundResource(R.drawable.line_even_upper);
        } else {
            row.setBackgroundResource(R.drawable.line_upper);
        }
    }

    /**
     * Create a table row with a link that opens a specific entity.
     * 
     * @param layout The layout
     * @param title The title resource
     * @param label The value to show
     * @param id The entity Id
     */
    private void addTableRowLink(TableLayout layout, int title, String label, long id) {
        Context context = layout.getContext();
        TextView textView = new TextView(context);
        textView.setLayoutParams(labelParams);
        textView.setPadding(2, rowPadding, 2, rowPadding);
        textView.setText(title);
        textView.setTextAppearance(context, R.style.TextLabel);

        SpannableString spannable = new SpannableString(label);
        // The underline spans the whole label, marking the value as clickable.
        spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), 0);
        TextView valueView = new TextView(context);
        valueView.setOnClickListener(clickListener);
        valueView.setPadding(2, rowPadding, 2, rowPadding);
        // The id is boxed as a Long, which clickListener casts back before opening the entity.
        valueView.setTag(Long.valueOf(id));
        valueView.setTextAppearance(context, R.style.TextInfoLink);
        valueView.setText(spannable);

        TableRow row = new TableRow(context);
        row.addView(textView);
        row.addView(valueView);
        layout.addView(row);
        if ((layout.getChildCount() & 1) == 0) {
            row.setBackgroundResource(R.drawable.line_even_upper);
        } else {
            row.setBackgroundResource(R.drawable.line_upper);
        }
    }

    /**
     * Build the loader arguments with the radius selected in the preferences.
     * 
     * @return The loader arguments
     */
    private Bundle getLoaderArgs() {
        MovingPreferences preferences = MovingPreferences.getInstance(getActivity());
        int selected = preferences.getStatisticsRadius();
        // The stored position must fall inside the values array, or the lookup below throws.
        int[] values = getResources().getIntArray(R.array.statistics_radius_values);

        Bundle args = new Bundle();
        args.putInt(KEY_RADIUS, values[selected]);
        return args;
    }
}
