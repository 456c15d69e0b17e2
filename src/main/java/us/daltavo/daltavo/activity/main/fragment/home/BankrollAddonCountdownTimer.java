/*
 * Counts down to the next daily bankroll add-on by rewriting the fragment's collect button: each
 * tick shows the time left, and the finish enables the button with a collect prompt. The bonus
 * label in both texts is the session's subscription type, read once at construction.
 */
package us.daltavo.daltavo.activity.main.fragment.home;

import android.os.CountDownTimer;
import android.util.TypedValue;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class BankrollAddonCountdownTimer extends CountDownTimer {
    MainFragment fragment;
    private String bonusType;

    /**
     * Reads the fragment's session and collect button here, so both must already be bound; the
     * initial Free is overwritten at once by whatever subscription type the session returns.
     */
    public BankrollAddonCountdownTimer(MainFragment fragment, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.bonusType = "Free";
        this.fragment = fragment;
        setBonusType(fragment.getSession().getSubscriptionType());
        fragment.getCollectBonusButton().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
    }

    public String getBonusType() {
        return bonusType;
    }

    public void setBonusType(String bonusType) {
        this.bonusType = bonusType;
    }

    @Override
    public void onFinish() {
        this.fragment.getCollectBonusButton().setEnabled(true);
        this.fragment.getCollectBonusButton().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        this.fragment.getCollectBonusButton().setText("Collect Your \nDaily " + getBonusType() + "\nBankroll Add-on");
        cancel();
    }

    // Shows the remaining time as hours:minutes:seconds within the current day
    @Override
    public void onTick(long millisUntilFinished) {
        // Each field subtracts the larger unit already counted, with no zero padding: 3,723,000 ms
        // gives 1 hour, 62 minus 60 = 2 minutes and 3,723 minus 3,720 = 3 seconds, shown as 1:2:3.
        this.fragment.getCollectBonusButton().setText("Daily " + getBonusType() + " bankroll\n add-on available in\n" + String.format(Locale.US, "%d:%d:%d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(millisUntilFinished)), TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)), TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
    }
}
