/*
 * Builds one list row per EvaluationCategory, showing its name in a TextView and its rating in a
 * RatingBar. The bars stay editable because readOnly is fixed at false. FeedbackSender later reads
 * each row's bar back through the same ev_category_rate id.
 */
package app.transit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import model.EvaluationCategory;

import cl.uc.app.AppResources;

public final class EvaluationAdapter extends ArrayAdapter<EvaluationCategory> {
    private final EvaluationCategory[] categories;
    private final Context context;
    /**
     * Set to false by the only constructor, so setIsIndicator is never reached.
     */
    private final boolean readOnly;

    public EvaluationAdapter(Context context,
                             EvaluationCategory[] categories) {
        // The superclass also gets the array, so its item count matches categories.length.
        super(context, AppResources.layout.evaluation_list_row, categories);
        this.context = context;
        this.categories = categories;
        this.readOnly = false;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated for every position and convertView is never reused. Each row shows
        // only what categories[position] holds.
        View row = inflater.inflate(AppResources.layout.evaluation_list_row, parent, false);
        if (this.readOnly) {
            ((RatingBar) row.findViewById(AppResources.id.ev_category_rate)).setIsIndicator(
                    true);
        }

        // position comes from the superclass's count of the same array, so it always indexes
        // within categories.
        EvaluationCategory category = this.categories[position];
        ((TextView) row.findViewById(AppResources.id.ev_category_name)).setText(
                category.name);
        ((RatingBar) row.findViewById(AppResources.id.ev_category_rate)).setRating(
                category.rating);

        return row;
    }
}
