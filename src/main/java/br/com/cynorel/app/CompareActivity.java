/*
 * Shows several entities side by side in a table. The intent carries parallel arrays of entity
 * kinds and ids, a CompareLoader turns them into a map from field key to one string per entity,
 * and the result is drawn once it arrives. Control goes from onCreate to the loader callbacks and
 * then to buildContentView, which adds a header row of clickable thumbnail columns and calls
 * drawRow for each field key present. On failure the loader's exception message is shown with a
 * retry button that restarts the same loader, and each start reports a screen view named
 * "Compare".
 */
package br.com.cynorel.app;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import br.com.cynorel.Constants;
import br.com.cynorel.content.loader.CompareLoader;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.AppUtils;
import br.com.cynorel.utils.FormatUtils;
import br.com.cynorel.utils.LazyImageLoader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

/**
 * Compares different entities side by side.
 * 
 * 
 */
public class CompareActivity extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks<Map<String, String[]>> {

    /**
     * Keys of the map built by CompareLoader; each maps to an array holding one value per compared
     * entity, read by the same index as the entities array.
     */
    private static final String KEY_AREA = "area";
    private static final String KEY_AREA_LAND = "areaLand";
    private static final String KEY_AREA_TOTAL = "areaTotal";
    private static final String KEY_BEDROOMS = "bedrooms";
    private static final String KEY_CATEGORY_NAME = "categoryName";
    private static final String KEY_CITY = "city";
    private static final String KEY_FLOOR = "floor";
    private static final String KEY_FLOORS = "floors";
    private static final String KEY_NEIGHBORHOOD = "neighborhood";
    private static final String KEY_PER_FLOOR = "perFloor";
    private static final String KEY_PRICE = "price";
    private static final String KEY_PRICE_CONDOMINIUM = "priceCondominium";
    private static final String KEY_PRICE_METER = "priceMeter";
    private static final String KEY_PRICE_TAX = "priceTax";
    private static final String KEY_ROOMS = "rooms";
    private static final String KEY_SCHEDULE = "schedule";
    private static final String KEY_STATUS_NAME = "statusName";
    private static final String KEY_SUITES = "suites";
    private static final String KEY_THUMB_URL = "thumbUrl";
    private static final String KEY_TITLE = "title";
    private static final String KEY_TOILETS = "toilets";
    private static final String KEY_TOWERS = "towers";
    private static final String KEY_VACANCIES = "vacancies";
    private static final String KEY_YEAR = "year";
    /**
     * Shown in any cell whose value is null, so a missing field still leaves a cell in its column.
     */
    private static final String HYPHEN = "-";

    /**
     * Parallel arrays from the intent: entities[i] and ids[i] describe the same item, and header
     * column i belongs to index i.
     */
    private int[] entities;
    private long[] ids;
    /**
     * Resolved once in onCreate; colorHeader tints the titles in the header row and rowPadding
     * pads each row label vertically.
     */
    private int colorHeader;

    protected int rowPadding;

    /**
     * Shared by every header column; the column's tag holds its index, which picks the matching
     * entity kind and id passed to AppUtils.startViewActivity.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int i = (Integer) v.getTag();
            AppUtils.startViewActivity(v.getContext(), entities[i], ids[i]);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compare);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Gets the arguments
        Bundle extras = getIntent().getExtras();
        // Both arrays are read from the extras and later indexed together, so they are expected
        // with matching lengths.
        entities = extras.getIntArray(Constants.EXTRA_ENTITIES);
        ids = extras.getLongArray(Constants.EXTRA_IDS);

        Resources res = getResources();
        colorHeader = res.getColor(R.color.text_header);
        rowPadding = (int) res.getDimension(R.dimen.table_row_padding);

        // Loader id 0 is used for both the first load and the retry, so restartLoader replaces
        // this same loader.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Map<String, String[]>> onCreateLoader(int id, Bundle args) {
        // Uses the arrays stored in onCreate, which is why initLoader is called only after they
        // are read.
        return new CompareLoader(this, entities, ids);
    }

    @Override
    public void onLoadFinished(Loader<Map<String, String[]>> loader, Map<String, String[]> data) {
        // A null map means the load failed; the loader keeps the exception that explains why.
        if (data != null) {
            // The table is built first and the switcher then advances to its next child to reveal
            // it.
            buildContentView(data);
            ((ViewSwitcher) findViewById(R.id.switcher)).showNext();
        } else {
            // The error path leaves the switcher on its current child: the progress bar is hidden
            // and the error text and retry button appear in its place.
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            String error = ((CompareLoader) loader).getException().getMessage();
            TextView errorText = (TextView) findViewById(R.id.errorText);
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(error);
            Button button = (Button) findViewById(R.id.tryButton);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry puts the screen back in its loading state before restarting, hiding
                    // the button and message and showing the progress bar.
                    v.setVisibility(View.GONE);
                    findViewById(R.id.errorText).setVisibility(View.GONE);
                    findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    getSupportLoaderManager().restartLoader(0, null, CompareActivity.this);
                }
            });
        }
    }

    @Override
    public void onLoaderReset(Loader<Map<String, String[]>> loader) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Tracker t = ((MovingApplication) getApplication()).getTracker();
        t.setScreenName("Compare");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /** Builds the layout using the loaded data. */
    private void buildContentView(Map<String, String[]> data) {
        // Thumbnails are fetched through the shared lazy loader, which fills each image view when
        // its image is ready.
        LazyImageLoader imageLoader = LazyImageLoader.getInstance(this);

        Resources res = getResources();
        int padding = res.getDimensionPixelSize(R.dimen.compare_padding);

        TableLayout table = (TableLayout) findViewById(R.id.tableLayout);

        ViewGroup.LayoutParams thumbParams = new ViewGroup.LayoutParams(
                res.getDimensionPixelSize(R.dimen.thumb_large_width),
                res.getDimensionPixelSize(R.dimen.thumb_large_height));

        // The header row is inserted at position 0 so it stays above every field row that drawRow
        // appends later.
        TableRow row = new TableRow(this);
        table.addView(row, 0);
        // First column holds the row labels, so its header cell stays empty
        TextView label = new TextView(this);
        row.addView(label);

        // One header column per compared item; index i is stored as the column's tag so
        // clickListener can open item i.
        for (int i = 0; i < entities.length; i++) {
            LinearLayout linear = new LinearLayout(this);
            linear.setGravity(Gravity.CENTER);
            linear.setOrientation(LinearLayout.VERTICAL);
            
            linear.setPadding(padding, 0, padding, 0);
            linear.setTag(Integer.valueOf(i));
            linear.setOnClickListener(clickListener);

            // Thumbnail URLs and titles are read without a containsKey check, so the loader's map
            // must always include these two keys.
            String thumbUrl = data.get(KEY_THUMB_URL)[i];

            ImageView thumbView = new ImageView(this);
            thumbView.setLayoutParams(thumbParams);
            linear.addView(thumbView);

            // An empty or null URL falls back to the launcher icon instead of starting an image
            // load.
            if (!TextUtils.isEmpty(thumbUrl)) {
                imageLoader.displayImage(thumbUrl, thumbView);
                thumbView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            } else {
                thumbView.setImageResource(R.mipmap.ic_launcher);
            }

            String text = data.get(KEY_TITLE)[i];
            TextView textView = new TextView(this);
            textView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(colorHeader);
            textView.setText(text);
            linear.addView(textView);

            // Neighborhood and city lines are optional and go beneath the title only when the map
            // has those keys.
            if (data.containsKey(KEY_NEIGHBORHOOD)) {
                text = data.get(KEY_NEIGHBORHOOD)[i];
                textView = new TextView(this);
                textView.setGravity(Gravity.CENTER);
                textView.setText(text);
                linear.addView(textView);
            }

            if (data.containsKey(KEY_CITY)) {
                text = data.get(KEY_CITY)[i];
                textView = new TextView(this);
                textView.setGravity(Gravity.CENTER);
                textView.setText(text);
                linear.addView(textView);
            }

            row.addView(linear);
        }

        // q counts rows in display order; the stripe color follows the rows shown in the table.
        int q = 0;
        // Fields are drawn in this fixed order; a key missing from the map gives no row, and
        // drawRow also drops a row whose values are all null.
        if (data.containsKey(KEY_CATEGORY_NAME)) {
            drawRow(table, R.string.type, data.get(KEY_CATEGORY_NAME), q++);
        }
        if (data.containsKey(KEY_STATUS_NAME)) {
            drawRow(table, R.string.construction_status, data.get(KEY_STATUS_NAME), q++);
        }
        if (data.containsKey(KEY_PRICE)) {
            drawRow(table, R.string.value, data.get(KEY_PRICE), q++);
        }
        if (data.containsKey(KEY_PRICE_METER)) {
            drawRow(table, R.string.value_meter, data.get(KEY_PRICE_METER), q++);
        }
        if (data.containsKey(KEY_PRICE_CONDOMINIUM)) {
            drawRow(table, R.string.condominium, data.get(KEY_PRICE_CONDOMINIUM), q++);
        }
        if (data.containsKey(KEY_PRICE_TAX)) {
            drawRow(table, R.string.IPTU, data.get(KEY_PRICE_TAX), q++);
        }
        if (data.containsKey(KEY_AREA)) {
            drawRow(table, R.string.area, data.get(KEY_AREA), q++);
        }
        if (data.containsKey(KEY_AREA_LAND)) {
            drawRow(table, R.string.area_land, data.get(KEY_AREA_LAND), q++);
        }
        if (data.containsKey(KEY_AREA_TOTAL)) {
            drawRow(table, R.string.area_total, data.get(KEY_AREA_TOTAL), q++);
        }
        if (data.containsKey(KEY_BEDROOMS)) {
            drawRow(table, R.string.bedrooms, data.get(KEY_BEDROOMS), q++);
        }
        if (data.containsKey(KEY_SUITES)) {
            drawRow(table, R.string.suites, data.get(KEY_SUITES), q++);
        }
        if (data.containsKey(KEY_ROOMS)) {
            drawRow(table, R.string.rooms, data.get(KEY_ROOMS), q++);
        }
        if (data.containsKey(KEY_TOILETS)) {
            drawRow(table, R.string.toilets, data.get(KEY_TOILETS), q++);
        }
        if (data.containsKey(KEY_VACANCIES)) {
            drawRow(table, R.string.vacancies, data.get(KEY_VACANCIES), q++);
        }
        if (data.containsKey(KEY_TOWERS)) {
            drawRow(table, R.string.towers, data.get(KEY_TOWERS), q++);
        }
        if (data.containsKey(KEY_FLOOR)) {
            drawRow(table, R.string.floor, data.get(KEY_FLOOR), q++);
        }
        if (data.containsKey(KEY_FLOORS)) {
            drawRow(table, R.string.floors, data.get(KEY_FLOORS), q++);
        }
        if (data.containsKey(KEY_PER_FLOOR)) {
            drawRow(table, R.string.per_floor, data.get(KEY_PER_FLOOR), q++);
        }
        if (data.containsKey(KEY_SCHEDULE)) {
            drawRow(table, R.string.scheduled_delivery, data.get(KEY_SCHEDULE), q++);
        }
        if (data.containsKey(KEY_YEAR)) {
            drawRow(table, R.string.year, data.get(KEY_YEAR), q++);
        }
    }

    /**
     * Draws a row of the table using the data array.
     * 
     * @param table
     *            Destination TableLayout
     * @param titleId
     *            String resource id of the title
     * @param data
     *            String array with data
     * @param q
     *            int that is the counter of rows, with values or not
     */
    private void drawRow(TableLayout table, int titleId, String[] data, int q) {
        // The row is built before it is known whether it will be shown; it joins the table only if
        // at least one value is not null.
        TableRow row = new TableRow(this);

        // Label of this entry (first column)
        TextView label = new TextView(this);
        label.setPadding(2, rowPadding, 2, rowPadding);
        label.setText(titleId);
        label.setTextAppearance(this, R.style.TextLabel);
        row.addView(label);

        // Becomes true once any entity has a value for this field; all three formatting branches
        // below set it the same way.
        boolean show = false;

        int len = data.length;
        for (int i = 0; i < len; i++) {
            String text;
            TextView textView = new TextView(this);
            textView.setGravity(Gravity.CENTER);
            textView.setTextAppearance(this, R.style.TextInfo);
            row.addView(textView);

            // A null value becomes a hyphen so the cell still lines up under its entity's column.
            if (data[i] == null) {
                text = HYPHEN;
            } else {
                text = data[i];
                // The field is recognized by comparing titleId with string resource ids: price
                // fields go through FormatUtils.formatPrice, area fields through
                // FormatUtils.formatArea, and all others show the raw string.
                if (titleId == R.string.value || titleId == R.string.value_meter
                        || titleId == R.string.condominium || titleId == R.string.IPTU) {
                    text = FormatUtils.formatPrice(this, data[i]);
                    show = true;
                } else if (titleId == R.string.area || titleId == R.string.area_land
                        || titleId == R.string.area_total) {
                    text = FormatUtils.formatArea(this, data[i]);
                    show = true;
                } else {
                    show = true;
                }
            }
            textView.setText(text);
        }

        // Rows with no values at all are skipped, so a bedrooms row where every entity has null
        // never appears in the table.
        if (show) {
            // Even and odd counts of the rows already shown (the header row is child 0) pick
            // alternating backgrounds, giving the table its striped look.
            if (((table.getChildCount() - 1) & 1) == 0) {
                // Worked example: with only the header present, getChildCount() is 1, so (1 - 1) &
                // 1 is 0 and the first field row gets line_even_upper; the next shown row sees 2
                // children, giving 1, and gets line_upper.
                row.setBackgroundResource(R.drawable.line_even_upper);
            } else {
                row.setBackgroundResource(R.drawable.line_upper);
            }
            // Appended after the header and any earlier field rows, so rows keep the order of the
            // calls in buildContentView.
            table.addView(row);
        }
    }
}
