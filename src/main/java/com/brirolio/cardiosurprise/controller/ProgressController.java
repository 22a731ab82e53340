/*
 * Tracks the user's workout progress, stored as a single database row with id 1, and reports what
 * changed during the current workout. The oldProgress field holds a baseline read at construction,
 * at startWorkout or at a reset. The add methods read the stored progress, bump one field and save
 * it back. The advance, benchmark and medal methods compare a freshly read progress against that
 * baseline. Medal counts come from fixed bronze, silver and gold thresholds per category, and
 * unspent earnings are the medal count minus the reward circuits the user owns.
 */
package com.brirolio.cardiosurprise.controller;

import android.content.res.Resources;

import com.brirolio.cardiosurprise.CSApplication;
import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.model.Circuit;
import com.brirolio.cardiosurprise.model.PersonalProgress;
import com.brirolio.cardiosurprise.utils.DbUtils;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProgressController {

    /**
     * Baseline for this workout: every advance is the current stored value minus the value here,
     * so it must be set before any advance or benchmark method runs.
     */
    private PersonalProgress oldProgress;

    /**
     * Reading the baseline here also creates the stored row through getProgress if it does not
     * exist yet.
     */
    public ProgressController() {
        resetProgressAdvance();
    }

    /**
     * @return user's progress
     */
    public PersonalProgress getProgress() {
        // A missing row is replaced by a freshly reset one and read back, so callers normally get
        // a non-null progress. If the reset row could not be saved, null is returned.
        PersonalProgress progress = _getProgress();
        if (progress == null) {
            resetProgress();
            progress = _getProgress();
        }
        debugProgress(progress);
        return progress;
    }

    private void debugProgress(PersonalProgress progress) {
    }

    /**
     * @return user's progress
     */
    private PersonalProgress _getProgress() {
        PersonalProgress progress = null;
        try {
            DbUtils dbUtils = CSApplication.getApp().getDbUtils();
            // Progress is a single row that always has id 1. A read error is thrown, so that it is
            // not taken for a missing row and the saved progress reset.
            progress = dbUtils.getById(PersonalProgress.class, 1);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return progress;
    }

    /**
     * Same effect as startWorkout: re-reads the stored progress as the new baseline.
     */
    public void resetProgressAdvance() {
        oldProgress = getProgress();
    }

    /**
     * Overwrites the stored row with a freshly reset progress and makes that same object the
     * baseline, so advances start counting from the reset values.
     */
    public void resetProgress() {
        PersonalProgress progress = new PersonalProgress();
        progress.reset();
        saveProgress(progress);
        oldProgress = progress;
    }

    /**
     * @param progress user's workout progress
     */
    public void saveProgress(PersonalProgress progress) {
        try {
            DbUtils dbUtils = CSApplication.getApp().getDbUtils();
            // Forcing id 1 makes createOrUpdate replace the one progress row instead of adding
            // another. Database errors are printed and not rethrown, so a caller cannot tell that
            // the save failed.
            progress.setId(1);
            dbUtils.createOrUpdate(progress);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the workout
     */
    public void startWorkout() {
        // Takes a new baseline from the stored progress, so advances and medals reported later
        // cover only what happens after this call.
        oldProgress = getProgress();
    }

    /**
     * Signals an endurance advance
     */
    public void addEnduranceMinute() {
        // Each add method is a read, increment and save cycle on the stored row; no running total
        // is kept in memory between calls.
        PersonalProgress progress = getProgress();
        int endurance = progress.getEnduranceMinutes();
        progress.setEnduranceMinutes(endurance + 1);
        saveProgress(progress);
    }

    /**
     * Signals an agility advance
     */
    public void addFinishedCircuit() {
        PersonalProgress progress = getProgress();
        int agility = progress.getAgility();
        progress.setAgility(agility + 1);
        saveProgress(progress);
    }

    /**
     * Signals that the user worked out
     */
    public void addFinishedWorkout() {
        PersonalProgress progress = getProgress();
        // Stored as whole seconds since the Unix epoch, not milliseconds.
        progress.setLastTrainingDate(new Date().getTime() / 1000);
        saveProgress(progress);
    }

    /**
     * gets the progress advance of the specified category
     *
     * @param type the category type
     * @return the number of advances in that category
     */
    public int getProgressAdvance(Category type) {
        PersonalProgress progress = getProgress();
        int value = 0;
        // Example: baseline agility 4 and stored agility 7 give 3. The default branch leaves the
        // value at 0, and the result is negative if the stored value fell below the baseline.
        switch (type) {
            case ENDURANCE:
                value = progress.getEndurance() - oldProgress.getEndurance();
                break;
            case AGILITY:
                value = progress.getAgility() - oldProgress.getAgility();
                break;
            case COMMITMENT:
                value = progress.getCommitment() - oldProgress.getCommitment();
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * returns a string to show as advance
     *
     * @param type category type
     * @return "+n" ; null if n <= 0
     */
    public String getProgressAdvanceLabel(Category type) {
        int val = getProgressAdvance(type);
        if (val > 0) {
            return "+" + val;
        }
        return null;
    }

    /**
     * @param type category
     * @return the medal type obtained during this workout
     */
    public MedalType getBenchmarkAdvance(Category type) {
        PersonalProgress progress = getProgress();

        // Thresholds are tested from gold down, so only the highest one crossed since the baseline
        // is returned. Example: a baseline below bronze and a current value past silver but under
        // gold give SILVER, even though bronze was crossed too.
        switch (type) {
            case ENDURANCE:
                if (isPassedBenchmark(oldProgress.getEndurance(), progress.getEndurance(),
                        PersonalProgress.GOLD_ENDURANCE)) {
                    return MedalType.GOLD;
                }
                if (isPassedBenchmark(oldProgress.getEndurance(), progress.getEndurance(),
                        PersonalProgress.SILVER_ENDURANCE)) {
                    return MedalType.SILVER;
                }
                if (isPassedBenchmark(oldProgress.getEndurance(), progress.getEndurance(),
                        PersonalProgress.BRONSE_ENDURANCE)) {
                    return MedalType.BRONSE;
                }
                break;
            case AGILITY:
                if (isPassedBenchmark(oldProgress.getAgility(), progress.getAgility(),
                        PersonalProgress.GOLD_AGILITY)) {
                    return MedalType.GOLD;
                }
                if (isPassedBenchmark(oldProgress.getAgility(), progress.getAgility(),
                        PersonalProgress.SILVER_AGILITY)) {
                    return MedalType.SILVER;
                }
                if (isPassedBenchmark(oldProgress.getAgility(), progress.getAgility(),
                        PersonalProgress.BRONSE_AGILITY)) {
                    return MedalType.BRONSE;
                }
                break;
            case COMMITMENT:
                if (isPassedBenchmark(oldProgress.getCommitment(), progress.getCommitment(),
                        PersonalProgress.GOLD_COMMITMENT)) {
                    return MedalType.GOLD;
                }
                if (isPassedBenchmark(oldProgress.getCommitment(), progress.getCommitment(),
                        PersonalProgress.SILVER_COMMITMENT)) {
                    return MedalType.SILVER;
                }
                if (isPassedBenchmark(oldProgress.getCommitment(), progress.getCommitment(),
                        PersonalProgress.BRONSE_COMMITMENT)) {
                    return MedalType.BRONSE;
                }
                break;
        }
        return MedalType.NONE;
    }

    /**
     * @param type category
     * @return the highest medal held in that category
     */
    private MedalType getMedalHeld(Category type) {
        // Unlike getBenchmarkAdvance, this ignores the baseline and reports the level the stored
        // value has reached.
        PersonalProgress progress = getProgress();

        switch (type) {
            case ENDURANCE:
                return getMedalHeld(progress.getEndurance(), PersonalProgress.BRONSE_ENDURANCE,
                        PersonalProgress.SILVER_ENDURANCE, PersonalProgress.GOLD_ENDURANCE);
            case AGILITY:
                return getMedalHeld(progress.getAgility(), PersonalProgress.BRONSE_AGILITY,
                        PersonalProgress.SILVER_AGILITY, PersonalProgress.GOLD_AGILITY);
            case COMMITMENT:
                return getMedalHeld(progress.getCommitment(), PersonalProgress.BRONSE_COMMITMENT,
                        PersonalProgress.SILVER_COMMITMENT, PersonalProgress.GOLD_COMMITMENT);
        }
        return MedalType.NONE;
    }

    /**
     * Checks from gold down, so the first threshold reached wins. Example with thresholds 10, 20
     * and 30: a value of 25 gives SILVER, 30 gives GOLD and 9 gives NONE.
     */
    private MedalType getMedalHeld(int value, int bronze, int silver, int gold) {
        if (value >= gold) {
            return MedalType.GOLD;
        }
        if (value >= silver) {
            return MedalType.SILVER;
        }
        return value >= bronze ? MedalType.BRONSE : MedalType.NONE;
    }

    /**
     * The new progress has reached edge?
     *
     * @param oldValue old value
     * @param newValue new value
     * @param edge     edge/benchmark
     * @return true if we passed the benchmark
     */
    private boolean isPassedBenchmark(int oldValue, int newValue, int edge) {
        // The old value must be under the edge and the new one at or above it, so a threshold
        // already reached at the baseline is not reported again. Example with edge 10: going from
        // 9 to 12 is true, from 10 to 12 is false.
        return oldValue < edge && newValue >= edge;
    }

    public String getBenchmarkName(MedalType medal) {
        Resources res = CSApplication.getApp().getResources();

        // NONE has no name and yields null; the other medals map to localized string resources.
        String string = null;
        switch (medal) {
            case NONE:
                break;
            case BRONSE:
                string = res.getString(R.string.str_bronze);
                break;
            case SILVER:
                string = res.getString(R.string.str_silver);
                break;
            case GOLD:
                string = res.getString(R.string.str_gold);
                break;
        }
        return string;
    }

    /**
     * @return the total medal number
     */
    public int getMedalCount() {
        PersonalProgress progress = getProgress();
        return _getMedalCount(progress);
    }

    /**
     * @return the medal advance
     */
    public int getMedalAdvance() {
        PersonalProgress progress = getProgress();
        // Both counts use the same thresholds, so the result is the number of thresholds reached
        // since the baseline across all three categories.
        return _getMedalCount(progress) - _getMedalCount(oldProgress);
    }

    /**
     * @param progress User's progress
     * @return the total medals for the provided progress
     */
    public int _getMedalCount(PersonalProgress progress) {
        // Each category adds one for every threshold its value has reached, so a category adds 0
        // to 3 and the total runs from 0 to 9. Example: endurance at or above bronze and silver
        // but under gold adds 2.
        int count = 0;
        if (progress.getEndurance() >= PersonalProgress.BRONSE_ENDURANCE) {
            count++;
        }
        if (progress.getEndurance() >= PersonalProgress.SILVER_ENDURANCE) {
            count++;
        }
        if (progress.getEndurance() >= PersonalProgress.GOLD_ENDURANCE) {
            count++;
        }
        if (progress.getAgility() >= PersonalProgress.BRONSE_AGILITY) {
            count++;
        }
        if (progress.getAgility() >= PersonalProgress.SILVER_AGILITY) {
            count++;
        }
        if (progress.getAgility() >= PersonalProgress.GOLD_AGILITY) {
            count++;
        }
        if (progress.getCommitment() >= PersonalProgress.BRONSE_COMMITMENT) {
            count++;
        }
        if (progress.getCommitment() >= PersonalProgress.SILVER_COMMITMENT) {
            count++;
        }
        if (progress.getCommitment() >= PersonalProgress.GOLD_COMMITMENT) {
            count++;
        }
        return count;
    }

    /**
     * @return the description of the prize you would gain in this field
     */
    public String getNextMedalLabelEndurance() {
        // Picks the string id for the next medal to reach, or the maximum message once gold is
        // held; the agility and commitment variants follow the same pattern with their own
        // strings.
        int res = 0;
        switch (getMedalHeld(Category.ENDURANCE)) {
            case NONE:
                res = R.string.str_next_end_bronze;
                break;
            case BRONSE:
                res = R.string.str_next_end_silver;
                break;
            case SILVER:
                res = R.string.str_next_end_gold;
                break;
            case GOLD:
                res = R.string.str_reached_maximum;
                break;
        }
        // An id left at 0 means no case set one, and an empty string is returned instead of a
        // resource lookup.
        return res != 0 ? CSApplication.getApp().getResources().getString(res) : "";
    }

    /**
     * @return the description of the prize you would gain in this field
     */
    public String getNextMedalLabelAgility() {
        int res = 0;
        switch (getMedalHeld(Category.AGILITY)) {
            case NONE:
                res = R.string.str_next_agil_bronze;
                break;
            case BRONSE:
                res = R.string.str_next_agil_silver;
                break;
            case SILVER:
                res = R.string.str_next_agil_gold;
                break;
            case GOLD:
                res = R.string.str_reached_maximum;
                break;
        }
        return res != 0 ? CSApplication.getApp().getResources().getString(res) : "";
    }

    /**
     * @return the description of the prize you would gain in this field
     */
    public String getNextMedalLabelCommitment() {
        int res = 0;
        switch (getMedalHeld(Category.COMMITMENT)) {
            case NONE:
                res = R.string.str_next_comm_bronze;
                break;
            case BRONSE:
                res = R.string.str_next_comm_silver;
                break;
            case SILVER:
                res = R.string.str_next_comm_gold;
                break;
            case GOLD:
                res = R.string.str_reached_maximum;
                break;
        }
        return res != 0 ? CSApplication.getApp().getResources().getString(res) : "";
    }

    /**
     * @return the user's total earnings (workout circuits)
     */
    public int getTotalEarnings() {
        // Each medal counts as one earning.
        return getMedalCount();
    }

    /**
     * @return the user's not rewarded earnings (workout circuits)
     */
    public int getNotRewardedEarnings() {
        // Earnings already spent are counted as the circuits flagged as both reward and owned.
        int usedCount = 0;
        DbUtils db = CSApplication.getApp().getDbUtils();
        try {
            Map<String, Object> where = new HashMap<>();
            where.put("reward", Boolean.TRUE);
            where.put("owned", Boolean.TRUE);
            List<Circuit> rewarded = db.query(Circuit.class, where);
            usedCount = rewarded.size();
        } catch (SQLException e) {
            // On a query error usedCount stays 0, so every medal is treated as unspent.
            e.printStackTrace();
        }
        // The clamp keeps spent circuits beyond the medal count from giving a negative result.
        // Example: 5 medals and 2 owned reward circuits give 3; 2 medals and 3 circuits give 0.
        int earnings = getMedalCount() - usedCount;
        earnings = Math.max(0, earnings);
        return earnings;
    }

    public static enum Category {
        ENDURANCE, AGILITY, COMMITMENT;
    }

    public static enum MedalType {
        NONE, BRONSE, SILVER, GOLD;
    }
}
