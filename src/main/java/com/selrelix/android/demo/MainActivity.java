/*
 * Demo screen that opens SelreLixActivity on a button press and shows a running coin total kept in
 * DemoPreferences. startSelreLixActivity sends the key, a coin reward type, a rate of 100.0 and
 * the demo flag. When that activity returns, onActivityResult calls updateCount, which reads the
 * unprocessed rewards, adds their amounts to totalCoins, saves and redraws the count.
 * updateCountAlt instead tracks lastProcessedRewardId so only rewards after the last saved id are
 * added, and then deletes the unprocessed rewards.
 */
package com.selrelix.android.demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selrelix.SelreLixActivity;
import com.selrelix.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    /**
     * Passed to SelreLixActivity as the APPLICATION_KEY extra.
     */
    private static final String APPLICATION_KEY = "YOUR_APPLICATION_KEY";

    private DemoPreferences preferences;
    private TextView countTextView;

    public void onButtonClick(View view) {
        startSelreLixActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Both fields are set before updateCount runs, since it reads preferences and writes to
        // countTextView.
        preferences = new DemoPreferences(this);
        countTextView = (TextView) findViewById(R.id.count);

        // Counts rewards at launch as well as after SelreLixActivity returns.
        updateCount();
    }

    private void startSelreLixActivity() {
        // Build the intent.
        Intent intent = new Intent(this, SelreLixActivity.class);
        intent.putExtra(SelreLixActivity.INTENT_EXTRA_APPLICATION_KEY, APPLICATION_KEY);
        intent.putExtra(SelreLixActivity.INTENT_EXTRA_REWARD_TYPE, "coin");
        intent.putExtra(SelreLixActivity.INTENT_EXTRA_REWARD_RATE, 100.0);
        intent.putExtra(SelreLixActivity.INTENT_EXTRA_DEMO, true);

        // Start SelreLixActivity for result.
        startActivityForResult(intent, 0);
    }

    private void updateCount() {
        SelreLixActivity.UnprocessedRewards unprocessedRewards = SelreLixActivity.getUnprocessedRewards(this);

        for (SelreLixActivity.Reward reward : unprocessedRewards.rewards) {
            preferences.totalCoins += reward.amount;
        }

        preferences.save();
        countTextView.setText(String.valueOf(preferences.totalCoins));
    }

    private void updateCountAlt() {
        SelreLixActivity.UnprocessedRewards unprocessedRewards = SelreLixActivity.getUnprocessedRewards(this);
        String lastProcessedRewardId = preferences.lastProcessedRewardId;
        List<SelreLixActivity.Reward> rewards = new ArrayList<SelreLixActivity.Reward>();

        // Accumulate all rewards since the last reward id saved by the application.
        for (SelreLixActivity.Reward reward : unprocessedRewards.rewards) {
            // Example: for ids a, b, c with b saved, the list becomes [a], is cleared to [] at b,
            // then ends as [c]; if the saved id is absent or null, every reward is kept.
            if (reward.id.equals(lastProcessedRewardId)) {
                rewards.clear();
            } else {
                rewards.add(reward);
            }
        }

        // Process all accumulated rewards.
        for (SelreLixActivity.Reward reward : rewards) {
            preferences.totalCoins += reward.amount;
            // The id left here is that of the final reward in list order, which becomes the
            // cut-off on the next call.
            preferences.lastProcessedRewardId = reward.id;
        }

        preferences.save();
        SelreLixActivity.deleteUnprocessedRewards(this);
        countTextView.setText(String.valueOf(preferences.totalCoins));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Recounts whatever the requestCode or resultCode, so a cancelled launch still refreshes
        // the total.
        updateCount();
    }

    /**
     * Holds the persisted demo state; save(), inherited from Preferences, is called after the
     * fields change.
     */
    private class DemoPreferences extends Preferences {
        public int totalCoins;
        public String lastProcessedRewardId;

        private DemoPreferences(Context context) {
            super(context);
        }
    }

}
