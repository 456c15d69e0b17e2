/*
 * A check box tied to one League: it shows the league's short name at 12dp, starts checked, and
 * returns that League through getLeague.
 */
package us.daltavo.daltavo.activity.main.fragment.wagerhistory;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.TypedValue;

import us.daltavo.daltavo.model.League;

public class LeagueCheckBox extends AppCompatCheckBox {
    private League league;

    public LeagueCheckBox(Context context, League league) {
        super(context);
        this.league = league;

        this.setText(league.getShortName());
        this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        this.setChecked(true);
    }

    public League getLeague() {
        return league;
    }
}
