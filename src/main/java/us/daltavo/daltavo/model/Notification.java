/*
 * Models one user notification parsed from JSON: its ids, text, push flag, three optional
 * timestamps, an optional wager id and, for straight wagers only, the wager result. fromJson
 * handles each timestamp on its own and leaves it null when it is JSON null or unparsable. Any
 * other JSON error makes it return null. The wager result is built by StraightWager.fromJson only
 * when the nested category says Straight Wager.
 */
package us.daltavo.daltavo.model;

import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

import us.daltavo.daltavo.util.Utils;

public class Notification {

    private String type;
    private String title;
    private String message;

    private Date createdAt;

    private int notificationId;
    private int userId;
    private int wagerId;

    private boolean pushed;

    private Date pushedAt;
    private Date seenAt;

    /**
     * Set only from StraightWager.fromJson and null otherwise.
     */
    private WagerResult wagerResults;

    public Notification(int notificationId, int userId, String type, String title, String message, boolean pushed, Date pushedAt, Date createdAt, Date seenAt, int wagerId, WagerResult wagerResults) {

        this.notificationId = notificationId;
        this.userId = userId;
        this.type = type;
        this.title = title;
        this.message = message;
        this.pushed = pushed;
        this.pushedAt = pushedAt;
        this.createdAt = createdAt;
        this.seenAt = seenAt;
        this.wagerId = wagerId;
        this.wagerResults = wagerResults;
    }

    static public Notification fromJson(JSONObject jsonObject) {
        try {
            int notificationId = jsonObject.getInt("notification_id");
            int userId = jsonObject.getInt("user_id");

            String type = jsonObject.getString("type");
            String title = jsonObject.getString("title");
            String message = jsonObject.getString("message");

            // push arrives as an integer: 0 is false and any other value, such as 1 or 2, is true.
            boolean pushed = jsonObject.getInt("push") != 0;

            Date pushedAt = null;
            // The key must exist, because get throws when it is missing; only a JSON null skips
            // parsing, and a parse failure is logged while pushedAt stays null. The same rule
            // applies to created_at and seen_at below.
            if (jsonObject.get("pushed_at") != JSONObject.NULL) {
                try {
                    pushedAt = Utils.createDisplayDateFormat().parse(jsonObject.getString("pushed_at") + " GMT");
                } catch (ParseException f) {
                    Log.e(Contest.class.getName(), Utils.stackTraceToString(f));
                }
            }

            Date createdAt = null;
            if (jsonObject.get("created_at") != JSONObject.NULL) {
                try {
                    createdAt = Utils.createDisplayDateFormat().parse(jsonObject.getString("created_at") + " GMT");
                } catch (ParseException f) {
                    Log.e(Contest.class.getName(), Utils.stackTraceToString(f));
                }
            }

            Date seenAt = null;
            if (jsonObject.get("seen_at") != JSONObject.NULL) {
                try {
                    seenAt = Utils.createDisplayDateFormat().parse(jsonObject.getString("seen_at") + " GMT");
                } catch (ParseException f) {
                    Log.e(Contest.class.getName(), Utils.stackTraceToString(f));
                }
            }

            int wagerId = -1;
            // -1 stands for a notification that is not tied to a wager.
            if (jsonObject.get("wager_id") != JSONObject.NULL) wagerId = jsonObject.getInt("wager_id");

            WagerResult wagerResults = null;
            // wagerResults stays null when wager_results is missing or null, or when its category
            // is anything other than Straight Wager (compared ignoring case).
            if (jsonObject.has("wager_results") && jsonObject.get("wager_results") != JSONObject.NULL) {
                JSONObject wagerResultsJson = jsonObject.getJSONObject("wager_results");

                String category = wagerResultsJson.getString("category");

                if (category.equalsIgnoreCase("Straight Wager")) {
                    wagerResults = StraightWager.fromJson(wagerResultsJson);
                }
            }

            return new Notification(notificationId, userId, type, title, message, pushed, pushedAt, createdAt, seenAt, wagerId, wagerResults);
        } catch (Exception e) {
            Log.e(Contest.class.getName(), Utils.stackTraceToString(e));
            return null;
        }
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public WagerResult getWagerResults() {
        return wagerResults;
    }
}
