/*
 * Home-screen tile that opens the mood screen for the current day when tapped. It has no data of
 * its own to refresh.
 */
package ru.ellenor.caloriecounter.mood;

import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import ru.ellenor.caloriecounter.BaseFragment;
import ru.ellenor.caloriecounter.Fonts;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;

public class NotesModFragment extends BaseFragment {
    public NotesModFragment(MainActivity context) {
        super(context);
    }

    @Override
    protected void updateDataImpl() {
    }

    @Override
    public View onCreateView() {
        View result = View.inflate(getOwner(), R.layout.fragment_mod_notes, null);
        result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast assumes showFragment returns the MoodMwFragment instance. setDate then
                // loads or creates today's record and refreshes the screen.
                MoodMwFragment fragment = (MoodMwFragment) getOwner().showFragment(MoodMwFragment.class);
                fragment.setDate(Calendar.getInstance());
            }
        });

        TextView title = (TextView) result.findViewById(R.id.textTitle);
        // Sets the title's typeface from Fonts in code.
        title.setTypeface(Fonts.getMuriadProRegular());

        return result;
    }
}
