/*
 * Builds the evaluation tab: it reads line id and position from the fragment arguments and fills a
 * ListView with four rating categories through EvaluationAdapter. A click on the send button hands
 * the line, the list view itself and the position to FeedbackSender.sendRating. The list view
 * field is filled after the listener is attached, so the handler depends on the field being read
 * at click time rather than at setup.
 */
package cl.uc.buzz.dialog;

import app.transit.EvaluationAdapter;
import app.transit.FeedbackSender;
import app.transit.TransitClient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import cl.uc.buzz.R;

import model.EvaluationCategory;

/**
 * A fragment to display the "Evaluation" tab.
 */
public final class EvaluationFragment extends Fragment {

    ListView listView;
    String lineId;
    String latitude, longitude;

    FeedbackSender evaluationSender;

    /**
     * {@inheritDoc}
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.evaluation_tab_layout, container, false);

        Bundle args = getArguments();
        // Missing arguments leave lineId, latitude and longitude null, and those nulls are passed
        // to sendRating.
        if (args != null) {
            this.lineId         = args.getString("line_id");
            this.latitude       = args.getString("latitude");
            this.longitude      = args.getString("longitude");
        }

        TransitClient transitClient = TransitClient.getInstance(getActivity(), null);
        // A new sender is created on every view creation, tied to the current activity.
        this.evaluationSender = new FeedbackSender(getActivity(), transitClient);

        // The array order sets the row order in the list, with frequency first and safety last.
        EvaluationCategory[] evaluationCategories = new EvaluationCategory[] {
                new EvaluationCategory(getString(R.string.frequency)), // frequency
                new EvaluationCategory(getString(R.string.driver)), // driver
                new EvaluationCategory(getString(R.string.cleanness)), // cleanness
                new EvaluationCategory(getString(R.string.safety)), // safety
        };

        Button evaluationButton = (Button) view.findViewById(R.id.send_evaluation_button);
        evaluationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listView is read when the button is clicked, not when the listener is created,
                // so its assignment further down is already in place by then.
                evaluationSender.sendRating(lineId, listView, latitude, longitude);
            }
        });

        // This lookup and the one used for the adapter resolve the same id, so the field and
        // evaluationList are the same widget and the field sees the adapter's rows.
        listView = (ListView) view.findViewById(R.id.dialog_evaluation_list_tab);

        ListAdapter ratingListAdapter = new EvaluationAdapter(getActivity(), evaluationCategories);

        ListView evaluationList = (ListView) view.findViewById(R.id.dialog_evaluation_list_tab);
        evaluationList.setAdapter(ratingListAdapter);

        return view;
    }
}
