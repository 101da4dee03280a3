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

/**
 * Shows one row per evaluation category, with its name and rating. The constructor fixes readOnly
 * at false, so the rating bars stay editable.
 */
public final class EvaluationAdapter extends ArrayAdapter<EvaluationCategory> {
    private final EvaluationCategory[] categories;
    private final Context context;
    private final boolean readOnly;

    public EvaluationAdapter(Context paramContext,
                             EvaluationCategory[] paramArrayOfEvaluationCategory) {
        super(paramContext, AppResources.layout.evaluation_list_row, paramArrayOfEvaluationCategory);
        this.context = paramContext;
        this.categories = paramArrayOfEvaluationCategory;
        this.readOnly = false;
    }

    @Override
    public final View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
        LayoutInflater localLayoutInflater = (LayoutInflater) this.context
                .getSystemService("layout_inflater");
        // A new row is inflated for every position and paramView is never reused. Each row shows
        // only what categories[paramInt] holds.
        View localView = localLayoutInflater.inflate(AppResources.layout.evaluation_list_row, paramViewGroup, false);
        if (this.readOnly) {
            ((RatingBar) localView.findViewById(AppResources.id.ev_category_rate)).setIsIndicator(
                    true);
        }

        EvaluationCategory localEvaluationCategory = this.categories[paramInt];
        ((TextView) localView.findViewById(AppResources.id.ev_category_name)).setText(
                localEvaluationCategory.name);
        ((RatingBar) localView.findViewById(AppResources.id.ev_category_rate)).setRating(
                localEvaluationCategory.rating);

        return localView;
    }
}
