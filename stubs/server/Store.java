/*
 * The state of the stand-in server (see StandInServer), a plain in-memory stand-in for the app's
 * server, not the real one: accounts and sessions, leagues, contests with their lines and results,
 * wagers, notifications, transactions, polls and news. It is loaded from data.json (times there
 * are relative to now) and then changed only by the endpoints and the test hooks. Fields are
 * public so tests can read them; the server synchronizes every request on the Store object.
 */
package server;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records, operations (register, place, settle, add-on) and JSON shapes of api.md §2.
 */
public class Store {

    public static class User {
        public int id;
        public String username, email, password, role = "user", subscriptionType = "Free";
        public double bankroll;
        public int betLimit, remainingBets;
        public String betsDay = "";          // UTC day remainingBets belongs to
        public int wagerResults = 1, generalNews = 1, promotional = 0;
        public String layoutType, defaultLeague, theme; // app settings sync, stored only
        public String pushToken, referrer;
        public long createdAt, nextAddonAt;
    }

    public static class League {
        public int id;
        public String shortName, longName;
    }

    public static class Contestant {
        public int id, rotation;
        public String name, homeDraw;
    }

    public static class Line {
        public int id, contestId, interest;
        public String period, type, totalType, subject, description;
        public double factor;
        public long updated;
    }

    public static class Contest {
        public int id, leagueId;
        public String title, groupName, period;
        public long startsAt;
        public Contestant home, visiting;
        public final List<Line> lines = new ArrayList<>();
        public Result result;                // null until settled
    }

    public static class Result {
        public Integer homeScore, visitingScore, rounds, winnerId;
        public String determinedBy;
        public long determinedAt;
    }

    public static class Wager {
        public int id, straightWagerId, userId;
        public Contest contest;
        public Line line;
        public double risking, toWin, payout;
        public long placedAt, processedAt;
        public String result, explanation;   // result null while pending, else win/loss/push
    }

    public static class Notification {
        public int id, userId;
        public String type, title, message;
        public boolean push;
        public long createdAt;
        public Long seenAt;
        public Wager wager;                  // set for "Processed Wager"
    }

    public static class Transaction {
        public int id, userId;
        public double amount, oldBalance, newBalance;
        public String purpose, description;
        public Integer otherId, wagerId;
        public long occurredAt;
    }

    public static class Poll {
        public int id, userId, choiceLimit;
        public String title, message;
        public long createdAt, closedAt;
        public final List<PollOption> options = new ArrayList<>();
        public final Set<Integer> voters = new HashSet<>();
    }

    public static class PollOption {
        public int id, votes;
        public String title, text;
    }

    public static class News {
        public String title, body, writtenBy;
        public long announcedAt;
    }

    // Amounts and limits (data.json "settings") and the version reply (data.json "version").
    public double startingBankroll = 10000, dailyAddon = 1000;
    public long addonWaitSeconds = 86400;
    public int betLimit = 25;
    public int minimumBuild = 50, currentBuild = 50;
    public boolean available = true;
    public String explanation = "";

    public final List<User> users = new ArrayList<>();
    public final Map<String, Integer> sessions = new HashMap<>(); // cookie value -> user id
    public final List<League> leagues = new ArrayList<>();
    public final List<Contest> contests = new ArrayList<>();
    public final List<Wager> wagers = new ArrayList<>();
    public final List<Notification> notifications = new ArrayList<>();
    public final List<Transaction> transactions = new ArrayList<>();
    public final List<Poll> polls = new ArrayList<>();
    public final List<News> news = new ArrayList<>();
    public final List<String> suggestions = new ArrayList<>();

    private int nextUserId = 1, nextWagerId = 5001, nextStraightWagerId = 7001, nextTransactionId = 1, nextNotificationId = 1;

    // ---------------------------------------------------------------- loading

    public static Store load(String path) {
        try {
            String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            return new Store(new JSONObject(text));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot load stand-in server data " + path + ": " + e, e);
        }
    }

    public Store(JSONObject d) {
        final long now = now();
        JSONObject s = d.optJSONObject("settings");
        if (s != null) {
            startingBankroll = s.optDouble("starting_bankroll", startingBankroll);
            dailyAddon = s.optDouble("daily_addon", dailyAddon);
            addonWaitSeconds = s.optLong("addon_wait_seconds", addonWaitSeconds);
            betLimit = s.optInt("bet_limit", betLimit);
        }
        JSONObject v = d.optJSONObject("version");
        if (v != null) {
            minimumBuild = v.optInt("minimum_build", minimumBuild);
            currentBuild = v.optInt("current_build", currentBuild);
            available = v.optBoolean("available", available);
            explanation = v.optString("explanation", explanation);
        }
        for (JSONObject o : list(d, "leagues")) {
            League l = new League();
            l.id = o.optInt("league_id");
            l.shortName = o.optString("short_name");
            l.longName = o.optString("long_name");
            leagues.add(l);
        }

        // Past events (wagers placed, contests settled, add-ons collected) run in time order
        // through the same code as the endpoints, so balances, transactions and notifications agree.
        List<Object[]> events = new ArrayList<>();
        for (JSONObject o : list(d, "users")) {
            final User u = addUser(o.optString("username"), o.optString("email"), o.optString("password"),
                    now - minutes(o.optDouble("created_days_ago", 30) * 24 * 60));
            JSONArray addons = o.optJSONArray("addons_collected_minutes_ago");
            for (int i = 0; addons != null && i < addons.length(); i++) {
                final long at = now - minutes(addons.optDouble(i));
                events.add(new Object[]{at, (Runnable) () -> collectAddon(u, at)});
            }
        }
        for (JSONObject o : list(d, "contests")) {
            final Contest c = addContest(o, now);
            final JSONObject r = o.optJSONObject("result");
            if (r != null) {
                final long at = Math.min(c.startsAt + minutes(180), now);
                final boolean unseen = r.optBoolean("unseen", false);
                events.add(new Object[]{at, (Runnable) () -> {
                    settle(c, optInteger(r, "home"), optInteger(r, "visiting"), str(r, "winner"),
                            str(r, "determined_by"), optInteger(r, "rounds"), at);
                    for (Notification n : notifications) {
                        if (!unseen && n.wager != null && n.wager.contest == c) n.seenAt = at;
                    }
                }});
            }
        }
        for (JSONObject o : list(d, "wagers")) {
            final User u = findUser(o.optString("user"));
            final Contest c = contest(o.optInt("contest_id"));
            String[] pick = o.optString("line").split(" ");
            final Line line = c == null || pick.length != 2 ? null : findLine(c, pick[0], pick[1]);
            if (u == null || line == null) throw new IllegalStateException("bad seed wager " + o);
            final double risking = o.optDouble("risking");
            final long at = o.has("placed_minutes_ago") ? now - minutes(o.optDouble("placed_minutes_ago"))
                    : c.startsAt - minutes(60);
            events.add(new Object[]{at, (Runnable) () -> place(u, c, line, risking, at)});
        }
        Collections.sort(events, Comparator.comparingLong(e -> (Long) e[0]));
        for (Object[] e : events) ((Runnable) e[1]).run();

        for (JSONObject o : list(d, "notifications")) {
            User u = findUser(o.optString("user"));
            Notification n = notify(u, o.optString("type", "General"), o.optString("title"), o.optString("message"),
                    null, now - minutes(o.optDouble("minutes_ago")));
            if (o.optBoolean("seen", false)) n.seenAt = n.createdAt;
        }
        for (JSONObject o : list(d, "polls")) {
            Poll p = new Poll();
            p.id = o.optInt("poll_id");
            p.userId = o.optInt("user_id", 0);
            p.choiceLimit = o.optInt("choice_limit", 1);
            p.title = o.optString("title");
            p.message = o.optString("message");
            p.createdAt = now - minutes(o.optDouble("created_minutes_ago"));
            p.closedAt = now + minutes(o.optDouble("closes_in_minutes"));
            int k = 1;
            for (JSONObject oo : list(o, "options")) {
                PollOption po = new PollOption();
                po.id = p.id * 10 + k++;
                po.title = oo.optString("title");
                po.text = oo.optString("text");
                po.votes = oo.optInt("votes");
                p.options.add(po);
            }
            JSONArray voters = o.optJSONArray("voted_by");
            for (int i = 0; voters != null && i < voters.length(); i++) p.voters.add(findUser(voters.optString(i)).id);
            polls.add(p);
        }
        for (JSONObject o : list(d, "news")) {
            News n = new News();
            n.title = o.optString("title");
            n.body = o.optString("body");
            n.writtenBy = o.optString("written_by");
            n.announcedAt = now - minutes(o.optDouble("minutes_ago"));
            news.add(n);
        }
    }

    /**
     * A contest from data.json. Lines use a shorthand: "moneyline": [home, visiting] odds,
     * "spread": [home factor, home odds, visiting odds] (visiting factor = -home factor),
     * "total": [factor, over odds, under odds]. Ids: contestants and lines are contest_id * 10 + k
     * (home 1, visiting 2; lines ML home 1, ML visiting 2, spread home 3, spread visiting 4,
     * over 5, under 6).
     */
    private Contest addContest(JSONObject o, long now) {
        Contest c = new Contest();
        c.id = o.optInt("contest_id");
        c.leagueId = o.optInt("league_id");
        c.startsAt = now + minutes(o.optDouble("starts_in_minutes"));
        c.period = o.optString("period", headToHead(c.leagueId) ? "Fight" : "Game");
        c.groupName = o.optString("group_name", leagueName(c.leagueId));
        int rotation = 101 + 2 * contests.size();
        c.visiting = contestant(c.id * 10 + 2, rotation, o.optString("visiting"), "VISITING");
        c.home = contestant(c.id * 10 + 1, rotation + 1, o.optString("home"), "HOME");
        c.title = o.optString("title", c.visiting.name + (headToHead(c.leagueId) ? " vs " : " @ ") + c.home.name);
        long updated = Math.min(now, c.startsAt) - minutes(24 * 60);
        JSONArray ml = o.optJSONArray("moneyline"), sp = o.optJSONArray("spread"), tot = o.optJSONArray("total");
        if (ml != null) {
            addLine(c, 1, "MONEYLINE", "HOME", 0, ml.optInt(0), updated);
            addLine(c, 2, "MONEYLINE", "VISITING", 0, ml.optInt(1), updated);
        }
        if (sp != null) {
            addLine(c, 3, "SPREAD", "HOME", sp.optDouble(0), sp.optInt(1), updated);
            addLine(c, 4, "SPREAD", "VISITING", -sp.optDouble(0), sp.optInt(2), updated);
        }
        if (tot != null) {
            addLine(c, 5, "TOTAL", "OVER", tot.optDouble(0), tot.optInt(1), updated);
            addLine(c, 6, "TOTAL", "UNDER", tot.optDouble(0), tot.optInt(2), updated);
        }
        contests.add(c);
        return c;
    }

    private static Contestant contestant(int id, int rotation, String name, String homeDraw) {
        Contestant t = new Contestant();
        t.id = id;
        t.rotation = rotation;
        t.name = name;
        t.homeDraw = homeDraw;
        return t;
    }

    private void addLine(Contest c, int k, String type, String subject, double factor, int interest, long updated) {
        Line l = new Line();
        l.id = c.id * 10 + k;
        l.contestId = c.id;
        l.period = c.period;
        l.type = type;
        l.subject = subject;
        l.factor = factor;
        l.interest = interest;
        l.updated = updated;
        l.totalType = type.equals("TOTAL") ? (headToHead(c.leagueId) ? "ROUNDS" : "POINTS") : null;
        String odds = " (" + signed(interest) + ")";
        if (type.equals("MONEYLINE")) l.description = side(c, subject).name + odds;
        else if (type.equals("SPREAD")) l.description = side(c, subject).name + " " + signed(factor) + odds;
        else l.description = (subject.equals("OVER") ? "Over " : "Under ") + number(factor) + odds;
        c.lines.add(l);
    }

    // ---------------------------------------------------------------- operations

    public User addUser(String username, String email, String password, long createdAt) {
        User u = new User();
        u.id = nextUserId++;
        u.username = username;
        u.email = email;
        u.password = password;
        u.createdAt = createdAt;
        u.betLimit = betLimit;
        u.remainingBets = betLimit;
        u.betsDay = day(now());
        users.add(u);
        change(u, startingBankroll, "Registration Bonus", "Starting bankroll for a new account", null, createdAt);
        return u;
    }

    /** Every bankroll change goes through here and writes a transaction. */
    public Transaction change(User u, double amount, String purpose, String description, Integer wagerId, long at) {
        Transaction t = new Transaction();
        t.id = nextTransactionId++;
        t.userId = u.id;
        t.oldBalance = u.bankroll;
        u.bankroll = cents(u.bankroll + amount);
        t.newBalance = u.bankroll;
        t.amount = cents(t.newBalance - t.oldBalance);
        t.purpose = purpose;
        t.description = description;
        t.wagerId = wagerId;
        t.occurredAt = at;
        transactions.add(t);
        return t;
    }

    public void collectAddon(User u, long at) {
        change(u, dailyAddon, "Daily Bankroll Add-on", "Daily " + u.subscriptionType + " bankroll add-on", null, at);
        u.nextAddonAt = at + addonWaitSeconds * 1000;
    }

    /** Bets left today; the count starts again at the bet limit on each new UTC day. */
    public int remainingBets(User u) {
        String today = day(now());
        if (!today.equals(u.betsDay)) {
            u.betsDay = today;
            u.remainingBets = u.betLimit;
        }
        return u.remainingBets;
    }

    public Wager place(User u, Contest c, Line line, double risking, long at) {
        Wager w = new Wager();
        w.id = nextWagerId++;
        w.straightWagerId = nextStraightWagerId++;
        w.userId = u.id;
        w.contest = c;
        w.line = line;
        w.risking = cents(risking);
        w.toWin = winnings(w.risking, line.interest);
        w.placedAt = at;
        wagers.add(w);
        if (day(at).equals(day(now())) && remainingBets(u) > 0) u.remainingBets--;
        change(u, -w.risking, "Wager Placed", "Straight Wager: " + line.description, w.id, at);
        return w;
    }

    /**
     * Stores the contest's result and settles every pending wager on it. winnerSide is "HOME",
     * "VISITING" or null (then the higher score wins; equal or missing scores: no winner).
     * Head-to-head contests may give rounds instead of scores; a TOTAL line then counts rounds.
     */
    public void settle(Contest c, Integer homeScore, Integer visitingScore, String winnerSide, String determinedBy,
                       Integer rounds, long at) {
        if (c.result != null) throw new IllegalStateException("contest " + c.id + " is already settled");
        String side = winnerSide;
        if (side == null && homeScore != null && visitingScore != null && !homeScore.equals(visitingScore)) {
            side = homeScore > visitingScore ? "HOME" : "VISITING";
        }
        Result r = new Result();
        r.homeScore = homeScore;
        r.visitingScore = visitingScore;
        r.rounds = rounds;
        r.determinedBy = determinedBy;
        r.determinedAt = at;
        r.winnerId = side == null ? null : side(c, side).id;
        c.result = r;
        for (Wager w : wagers) {
            if (w.contest != c || w.result != null) continue;
            int outcome = outcome(w, side);
            w.result = outcome > 0 ? "win" : outcome < 0 ? "loss" : "push";
            w.payout = outcome > 0 ? cents(w.risking + w.toWin) : outcome == 0 ? w.risking : 0;
            w.processedAt = at;
            w.explanation = explain(w, side);
            User u = user(w.userId);
            if (u == null) continue; // account deleted
            if (w.payout > 0) {
                change(u, w.payout, "Wager Payout", "Straight Wager " + w.result + ": " + w.line.description, w.id, at);
            }
            notify(u, "Processed Wager", "Wager Processed",
                    "Your straight wager on " + c.title + " was a " + w.result + ".", w, at);
        }
    }

    /** 1 win, -1 loss, 0 push. */
    private static int outcome(Wager w, String side) {
        Line l = w.line;
        Result r = w.contest.result;
        if (l.type.equals("MONEYLINE")) {
            return side == null ? 0 : side.equals(l.subject) ? 1 : -1;
        }
        if (l.type.equals("SPREAD")) {
            if (r.homeScore == null || r.visitingScore == null) return 0;
            int mine = l.subject.equals("HOME") ? r.homeScore : r.visitingScore;
            int other = l.subject.equals("HOME") ? r.visitingScore : r.homeScore;
            return (int) Math.signum(mine + l.factor - other);
        }
        Integer total = total(r);
        if (total == null) return 0;
        int over = (int) Math.signum(total - l.factor);
        return l.subject.equals("OVER") ? over : -over;
    }

    private static Integer total(Result r) {
        if (r.homeScore != null && r.visitingScore != null) return r.homeScore + r.visitingScore;
        return r.rounds;
    }

    private static String explain(Wager w, String side) {
        Contest c = w.contest;
        Result r = c.result;
        if (w.line.type.equals("MONEYLINE")) {
            return side == null ? "The contest ended without a winner." : side(c, side).name + " won.";
        }
        if (w.line.type.equals("SPREAD")) {
            if (r.homeScore == null || r.visitingScore == null) return "No scores were recorded.";
            boolean home = w.line.subject.equals("HOME");
            return side(c, w.line.subject).name + " " + (home ? r.homeScore : r.visitingScore) + " " + signed(w.line.factor)
                    + " against " + side(c, home ? "VISITING" : "HOME").name + " " + (home ? r.visitingScore : r.homeScore) + ".";
        }
        Integer total = total(r);
        return total == null ? "No total was recorded." : "The total was " + total + " against " + number(w.line.factor) + ".";
    }

    public Notification notify(User u, String type, String title, String message, Wager w, long at) {
        Notification n = new Notification();
        n.id = nextNotificationId++;
        n.userId = u.id;
        n.type = type;
        n.title = title;
        n.message = message;
        n.wager = w;
        n.push = u.wagerResults == 1 && w != null;
        n.createdAt = at;
        notifications.add(n);
        return n;
    }

    public void deleteUser(User u) {
        users.remove(u);
        sessions.values().removeIf(id -> id == u.id);
    }

    // ---------------------------------------------------------------- look-ups

    public User user(int id) {
        for (User u : users) if (u.id == id) return u;
        return null;
    }

    /** By username or email, ignoring case. */
    public User findUser(String name) {
        for (User u : users) {
            if (u.username.equalsIgnoreCase(name) || u.email.equalsIgnoreCase(name)) return u;
        }
        return null;
    }

    public Contest contest(int id) {
        for (Contest c : contests) if (c.id == id) return c;
        return null;
    }

    public static Line findLine(Contest c, String type, String subject) {
        for (Line l : c.lines) {
            if (l.type.equalsIgnoreCase(type) && l.subject.equalsIgnoreCase(subject)) return l;
        }
        return null;
    }

    public List<Wager> wagersOf(User u, boolean settled) {
        List<Wager> out = new ArrayList<>();
        for (Wager w : wagers) if (w.userId == u.id && (w.result != null) == settled) out.add(w);
        return out;
    }

    public double atRisk(User u) {
        double sum = 0;
        for (Wager w : wagersOf(u, false)) sum += w.risking;
        return cents(sum);
    }

    public boolean headToHead(int leagueId) {
        return leagueId == 11 || leagueId == 12 || leagueId == 13;
    }

    private String leagueName(int leagueId) {
        for (League l : leagues) if (l.id == leagueId) return l.shortName;
        return "";
    }

    private static Contestant side(Contest c, String homeDraw) {
        return homeDraw.equals("HOME") ? c.home : c.visiting;
    }

    // ---------------------------------------------------------------- JSON shapes (api.md §2)

    public static JSONObject leagueJson(League l) {
        return obj("league_id", l.id, "short_name", l.shortName, "long_name", l.longName);
    }

    /** A Contest; with user, its user_wagers holds that user's pending wagers on it. */
    public JSONObject contestJson(Contest c, User user) {
        JSONArray lines = new JSONArray();
        for (Line l : c.lines) lines.put(putLine(new JSONObject(), l));
        JSONObject o = obj("contest_id", c.id, "league_id", c.leagueId, "title", c.title, "group_name", c.groupName,
                "starts_at", fmt(c.startsAt),
                "contestants", arr(contestantJson(c, c.visiting, false), contestantJson(c, c.home, false)),
                "current_lines", lines);
        if (user != null) {
            JSONArray ws = new JSONArray();
            for (Wager w : wagersOf(user, false)) if (w.contest == c) ws.put(wagerJson(w, false));
            put(o, "user_wagers", obj("straight_wagers", ws));
        }
        return o;
    }

    private static JSONObject contestantJson(Contest c, Contestant t, boolean withScore) {
        JSONObject o = obj("contestant_id", t.id, "contest_id", c.id, "rotation", t.rotation, "name", t.name,
                "home_draw", t.homeDraw);
        if (withScore) put(o, "score", t == c.home ? c.result.homeScore : c.result.visitingScore);
        return o;
    }

    private static JSONObject putLine(JSONObject o, Line l) {
        put(o, "line_id", l.id);
        put(o, "contest_id", l.contestId);
        put(o, "period", l.period);
        put(o, "type", l.type);
        put(o, "total_type", l.totalType);
        put(o, "subject", l.subject);
        put(o, "description", l.description);
        put(o, "factor", l.factor);
        put(o, "interest", l.interest);
        put(o, "updated", fmt(l.updated));
        return o;
    }

    /** An open Wager; withContest adds details.contest (Home's pending list). */
    public JSONObject wagerJson(Wager w, boolean withContest) {
        JSONObject details = putLine(obj("straight_wager_id", w.straightWagerId), w.line);
        if (withContest) put(details, "contest", contestJson(w.contest, null));
        return obj("wager_id", w.id, "category", "Straight Wager", "risking", w.risking,
                "placed_at", fmt(w.placedAt), "details", details);
    }

    /** A settled StraightWager. */
    public static JSONObject settledJson(Wager w) {
        JSONObject details = putLine(obj("straight_wager_id", w.straightWagerId, "contest_results", resultJson(w.contest)), w.line);
        return obj("wager_id", w.id, "risked", w.risking, "max_potential_win", w.toWin, "payout", w.payout,
                "result", w.result, "action", w.result.equals("push") ? 0 : 1, "explanation", w.explanation,
                "placed_at", fmt(w.placedAt), "processed_at", fmt(w.processedAt), "details", details);
    }

    public static JSONObject resultJson(Contest c) {
        Result r = c.result;
        Integer totalScore = r.homeScore != null && r.visitingScore != null ? r.homeScore + r.visitingScore : null;
        return obj("contest_id", c.id, "league_id", c.leagueId, "period", c.period, "title", c.title,
                "group_name", c.groupName, "started_at", fmt(c.startsAt), "determined_at", fmt(r.determinedAt),
                "total_score", totalScore, "total_rounds", r.rounds, "winner_id", r.winnerId,
                "determined_by", r.determinedBy,
                "contestant_results", arr(contestantJson(c, c.visiting, true), contestantJson(c, c.home, true)));
    }

    public static JSONObject notificationJson(Notification n) {
        JSONObject results = null;
        if (n.wager != null) results = put(settledJson(n.wager), "category", "Straight Wager");
        return obj("notification_id", n.id, "user_id", n.userId, "type", n.type, "title", n.title,
                "message", n.message, "push", n.push ? 1 : 0, "pushed_at", n.push ? fmt(n.createdAt) : null,
                "created_at", fmt(n.createdAt), "seen_at", n.seenAt == null ? null : fmt(n.seenAt),
                "wager_id", n.wager == null ? null : n.wager.id, "wager_results", results);
    }

    public static JSONObject transactionJson(Transaction t) {
        return obj("transaction_id", t.id, "user_id", t.userId, "transaction_amount", t.amount,
                "old_balance", t.oldBalance, "new_balance", t.newBalance, "purpose", t.purpose,
                "description", t.description, "other_id", t.otherId, "wager_id", t.wagerId,
                "occurred_at", fmt(t.occurredAt));
    }

    public static JSONObject pollJson(Poll p, User u) {
        JSONArray options = new JSONArray();
        int count = 0;
        for (PollOption o : p.options) {
            options.put(obj("poll_id", p.id, "poll_option_id", o.id, "option_title", o.title, "option_text", o.text,
                    "vote_count", o.votes));
            count += o.votes;
        }
        return obj("poll_id", p.id, "user_id", p.userId, "choice_limit", p.choiceLimit, "title", p.title,
                "voted", p.voters.contains(u.id), "vote_count", count, "message", p.message,
                "created_at", fmt(p.createdAt), "closed_at", fmt(p.closedAt), "options", options);
    }

    // ---------------------------------------------------------------- helpers

    public static long now() {
        return System.currentTimeMillis();
    }

    static long minutes(double m) {
        return Math.round(m * 60_000);
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        return f;
    }

    /** "yyyy-MM-dd HH:mm:ss" in UTC, the only date format in and out. */
    public static String fmt(long millis) {
        return format().format(millis);
    }

    /** Null when absent or not in the format. */
    public static Long parse(String s) {
        if (s == null) return null;
        try {
            return format().parse(s.trim()).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    static String day(long millis) {
        return fmt(millis).substring(0, 10);
    }

    public static double cents(double v) {
        return new BigDecimal(v).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** Winnings at American odds, as Wager.getPotentialWin computes them. */
    public static double winnings(double risking, int interest) {
        if (interest > 0) return cents(risking * (interest / 100.0));
        return cents((risking / (interest / 100.0)) * -1);
    }

    static String number(double v) {
        return v == Math.rint(v) ? Long.toString((long) v) : Double.toString(v);
    }

    static String signed(double v) {
        return (v >= 0 ? "+" : "") + number(v);
    }

    /** A JSON object from key, value pairs; null values become JSON null. */
    public static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    public static JSONObject put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    public static JSONArray arr(Object... items) {
        JSONArray a = new JSONArray();
        for (Object item : items) a.put(item);
        return a;
    }

    /** String value, or null when absent or JSON null. */
    public static String str(JSONObject o, String key) {
        return o == null || o.isNull(key) ? null : o.optString(key);
    }

    static Integer optInteger(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optInt(key);
    }

    static List<JSONObject> list(JSONObject o, String key) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optJSONObject(i));
        return out;
    }
}
