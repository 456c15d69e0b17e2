/*
 * Builds a card for one poll when it is constructed: inflates the poll layout, then shows either
 * result rows with vote percentages, if the poll was already voted in, or selectable options.
 * Choosing an option opens a confirmation dialog whose Submit starts SubmitPollVoteTask with that
 * single option. Once filled, the card is made visible and a countdown timer rewrites its closing
 * line every 200 ms. The fragment and the card are held through weak references, so neither the
 * card nor the timer keeps them alive. The timer cancels itself once the card is gone, and the
 * card cancels the timer whenever a child view is removed from it.
 */
package us.daltavo.daltavo.activity.main.fragment.polls.card;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.support.v7.widget.CardView;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import us.daltavo.daltavo.R;
import us.daltavo.daltavo.activity.main.fragment.home.MainFragment;
import us.daltavo.daltavo.activity.main.fragment.polls.task.SubmitPollVoteTask;
import us.daltavo.daltavo.model.Poll;
import us.daltavo.daltavo.model.PollOption;
import us.daltavo.daltavo.util.Utils;

public class PollCard extends CardView implements View.OnClickListener {

    private int viewIdCounter = 1;
    private int getNewViewId() {
        viewIdCounter++;
        return viewIdCounter;
    }

    /**
     * Weak so the card does not keep a destroyed fragment alive; bindPoll builds content only
     * while it still resolves.
     */
    private WeakReference<MainFragment> fragmentRef;
    private TextView titleView, messageView, closesView;
    private LinearLayout optionsLayout;
    private Poll poll;
    /**
     * Kept so onViewRemoved can stop the timer.
     */
    private CountDownTimer countdown;
    /**
     * Reassigned for each unvoted option, so after binding it holds only the last option's radio.
     */
    private RadioButton voteRadio;
    private AsyncTask voteTask;

    /**
     * Creates the card and binds the poll to it.
     *
     * @param fragment - The fragment that hosts this card
     * @param poll - The poll object that must be bound to the card view
     */
    public PollCard(MainFragment fragment, Poll poll) {
        // Takes its context from the fragment, so the fragment must be attached when the card is
        // built.
        super(fragment.getContext(), null, 0);
        this.fragmentRef = new WeakReference<>(fragment);
        this.poll = poll;

        bindPoll();
    }

    public void bindPoll() {

        // Stays invisible until the content is filled. If the fragment is already gone, the card
        // stays hidden and no countdown starts.
        setVisibility(View.INVISIBLE);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.setMargins(Utils.dpToPx(0), Utils.dpToPx(10), Utils.dpToPx(0), Utils.dpToPx(0));

        setLayoutParams(layoutParams);
        Utils.applyCardTheme(this);

        if(fragmentRef.get() != null) {
            // Inflated with no parent, so the layout root's own layout parameters are not applied.
            final View view = fragmentRef.get().getActivity().getLayoutInflater().inflate(R.layout.layout_polls, null);
            addView(view);

            // findViewById on the card searches the tree just added to it.
            titleView = (TextView)findViewById(R.id.lblPollTitle);
            messageView = (TextView)findViewById(R.id.lblPollMessage);
            closesView = (TextView)findViewById(R.id.lblPollCloses);
            optionsLayout = (LinearLayout)findViewById(R.id.linlayPollOptions);

            titleView.setText(poll.getTitle());
            messageView.setText(Utils.fromHtml(poll.getMessage()));
            closesView.setText("test");

            // This poll has been voted in
            if(poll.isVoted()) {

                for(int i = 0; i < poll.getOptions().size(); i++) {

                    final PollOption pollOption = poll.getOptions().get(i);

                    final View optionView = fragmentRef.get().getActivity().getLayoutInflater().inflate(R.layout.layout_poll_result, null);

                    optionsLayout.addView(optionView);

                    final TextView optionTitleView = (TextView)optionView.findViewById(R.id.lblOptiontitle);
                    final TextView optionMessageView = (TextView)optionView.findViewById(R.id.lblOptionMessage);
                    final ProgressBar progressBar = (ProgressBar)optionView.findViewById(R.id.pbPollVotes);
                    final TextView percentageView = (TextView)optionView.findViewById(R.id.lblPercentage);

                    optionMessageView.setClickable(true);
                    optionMessageView.setMovementMethod(LinkMovementMethod.getInstance());

                    optionTitleView.setText(pollOption.getTitle());
                    Log.e(getClass().getName(), pollOption.getTitle());
                    optionMessageView.setText(Utils.fromHtml(pollOption.getText()));

                    double percentage = 0;

                    Log.e(getClass().getName(), "pollOption.getVoteCount() = " + pollOption.getVoteCount() +
                            " poll.get().getvoteCount() = " + poll.getVoteCount());

                    // Either count being zero leaves the share at 0 and avoids dividing by zero.
                    // Example: 3 of 8 votes gives 0.375, rounded to 38, shown as "38% (3)".
                    if(pollOption.getVoteCount() != 0 && poll.getVoteCount() != 0) {
                        percentage = (double)pollOption.getVoteCount() / (double)poll.getVoteCount();
                    }

                    final int displayProgress = (int)Math.round(percentage * 100);

                    progressBar.setProgress(displayProgress);
                    percentageView.setText(displayProgress + "% (" + pollOption.getVoteCount() + ")");
                }


            } else { // The poll has not been voted in

                for(int i = 0; i < poll.getOptions().size(); i++) {

                    final PollOption option = poll.getOptions().get(i);

                    final View optionView = fragmentRef.get().getActivity().getLayoutInflater().inflate(R.layout.layout_poll_item, null);

                    optionsLayout.addView(optionView);

                    final TextView optionTitleView = (TextView)optionView.findViewById(R.id.lblOptiontitle);
                    final TextView optionMessageView = (TextView)optionView.findViewById(R.id.lblOptionMessage);
                    voteRadio = (RadioButton)optionView.findViewById(R.id.rdbVoteForPollOption);

                    voteRadio.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((RadioButton)view).setChecked(false);

                            if(fragmentRef.get() != null && view != null && poll != null && option != null) {
                                new android.support.v7.app.AlertDialog.Builder(fragmentRef.get().getActivity())
                                        .setTitle("Welcome to Wager Hub!")
                                        .setMessage("Are you sure you want to submit your vote for " + option.getTitle() + "?")
                                        .setIcon(R.mipmap.ic_launcher)
                                        .setCancelable(false)
                                        .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Each vote is sent as a list holding just the
                                                // chosen option.
                                                final ArrayList<PollOption> voteOptions = new ArrayList<PollOption>();
                                                voteOptions.add(option);

                                                voteTask = new SubmitPollVoteTask(fragmentRef.get(), poll.getPollId(), voteOptions).execute(new String[]{""});

                                                dialog.dismiss();
                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .create().show();
                            } else {
                                Log.e(getClass().getName(), "" + (fragmentRef.get() != null) + ", " +
                                        (view != null) + "," + (poll != null) + "," + (option != null));
                            }


                        }
                    });

                    optionMessageView.setClickable(true);
                    optionMessageView.setMovementMethod(LinkMovementMethod.getInstance());

                    optionTitleView.setText(option.getTitle());
                    Log.e(getClass().getName(), option.getTitle());
                    optionMessageView.setText(Utils.fromHtml(option.getText()));

                }
            }

            setVisibility(View.VISIBLE);

            // The timer starts only after the content is shown and only on this path.
            startCountdown(poll.getMillisUntilClose());
        }

    }

    public void startCountdown(long millisUntilClose) {

        Log.e(getClass().getName(), "Poll ends in " + millisUntilClose + "ms");

        // Ticks every 200 ms, so the seconds shown change smoothly.
        countdown = new PollCountdown(millisUntilClose, 200, this);
        countdown.start();
    }


    @Override
    public void onClick(View v) {

    }

    /**
     * A static class holding the card weakly, so pending ticks do not keep a removed card alive.
     */
    private static class PollCountdown extends CountDownTimer {

        private WeakReference<PollCard> cardRef;

        public PollCountdown(long millisInFuture, long countDownInterval, PollCard card) {
            super(millisInFuture, countDownInterval);

            cardRef = new WeakReference<>(card);
        }

        @Override
        public void onFinish() {

            if(cardRef.get() != null) {
                cardRef.get().closesView.setText("This poll is now closed..");
            }


        }

        @Override
        public void onTick(long millisUntilFinished) {

            final StringBuilder stringBuilder = new StringBuilder("Closes in: ");

            final long days = TimeUnit.MILLISECONDS.toDays(millisUntilFinished);
            // Each unit is the remainder after the larger unit. Example: 90,061,000 ms is 25 whole
            // hours minus 24, giving 1 hour; 1501 minutes minus 1500 gives 1 minute; 90061 seconds
            // minus 90060 gives 1 second.
            final long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(millisUntilFinished));
            final long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished));
            final long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished));


            // Zero units are left out. Minutes appear only when there are no days, and seconds
            // only when there are no days or hours, so 90,061,000 ms reads "Closes in: 1 day 1
            // hour ".
            if(days > 1) { stringBuilder.append(days + " days "); }
            else if(days == 1) { stringBuilder.append(days + " day "); }

            if(hours > 1) { stringBuilder.append(hours + " hours "); }
            else if(hours == 1) { stringBuilder.append(hours + " hour "); }

            if(minutes > 1 && days == 0) { stringBuilder.append(minutes + " minutes "); }
            else if(minutes == 1 && days == 0) { stringBuilder.append(minutes + " minute "); }

            if(seconds > 1 && days == 0 && hours == 0) { stringBuilder.append(seconds + " seconds"); }
            else if(seconds == 1 && days == 0 && hours == 0) { stringBuilder.append(seconds + " second"); }

            // Under one second, all of the built text is replaced with the closing message.
            if(millisUntilFinished < 1000) {
                stringBuilder.delete(0, stringBuilder.length());
                stringBuilder.append("Closing now..");
            }

            if(cardRef.get() != null) {
                cardRef.get().closesView.setText(stringBuilder.toString());
            } else {
                // The card is gone, so the timer stops itself to avoid ticking with nothing to
                // update.
                cancel();
                Log.e(getClass().getName(), "card was null");
            }
        }
    }

    /**
     * Runs when a child view is removed from this card. It cancels the countdown and logs any
     * exception it throws, so removal still goes through.
     */
    @Override
    public void onViewRemoved(View v) {

        if(countdown != null) {
            try {
                countdown.cancel();
            } catch (Exception e) {
                Log.e(getClass().getName(), Utils.stackTraceToString(e));
            }
        }

        super.onViewRemoved(v);
    }
}
