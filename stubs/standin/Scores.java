/*
 * Stand-in for the Nuvolink live-scores service (SportWatch), behind the live connection: it
 * keeps a few leagues of matches, answers a join with a league's matches (or, with last=n, with
 * the events after n), and pushes each change the operator makes to the users who joined.
 */
package standin;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Scores {

    /** A goal or another event of a match */
    static final class Event {
        final int number, kind;
        final String minute, player, score;
        final boolean home;

        Event(int number, int kind, String minute, boolean home, String player, String score) {
            this.number = number;
            this.kind = kind;
            this.minute = minute;
            this.home = home;
            this.player = player;
            this.score = score;
        }
    }

    static final class Match {
        final int id;
        final String home, away;
        int status;
        long halfStarted = System.currentTimeMillis();
        String startTime = "15:00", comment = "";
        int homeGoals, awayGoals;
        final List<Event> events = new ArrayList<>();

        Match(int id, String home, String away, int status) {
            this.id = id;
            this.home = home;
            this.away = away;
            this.status = status;
        }

        String result() {
            return homeGoals + "-" + awayGoals;
        }
    }

    /** The leagues by id: their names and matches */
    final Map<String, String> leagues = new LinkedHashMap<>();
    final Map<String, List<Match>> matches = new ConcurrentHashMap<>();
    /** The leagues each user has joined */
    private final Map<Portal.User, Set<String>> joined = new ConcurrentHashMap<>();
    private final Live live;
    private int lastEvent;

    Scores(Live live) {
        this.live = live;
        leagues.put("1", "Premier League");
        leagues.put("2", "Cup");
        List<Match> premier = new ArrayList<>();
        premier.add(new Match(101, "Rovers", "United", 2));
        premier.add(new Match(102, "City", "Town", 1));
        matches.put("1", premier);
        List<Match> cup = new ArrayList<>();
        cup.add(new Match(201, "Athletic", "Wanderers", 1));
        matches.put("2", cup);
        goal(premier.get(0), true, "12'", "Smith");
    }

    Match match(int id) {
        for (List<Match> league : matches.values()) {
            for (Match m : league) {
                if (m.id == id) {
                    return m;
                }
            }
        }
        return null;
    }

    private String leagueOf(Match m) {
        for (Map.Entry<String, List<Match>> e : matches.entrySet()) {
            if (e.getValue().contains(m)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** A join (0x02) or a leave (0x00) of the league named by the text */
    void handle(Portal.User user, Wire.Request r) throws IOException {
        List<Match> league = matches.get(r.text);
        if (league == null) {
            return;
        }
        Set<String> mine = joined.computeIfAbsent(user, u -> ConcurrentHashMap.newKeySet());
        if (r.type == 0x00) {
            mine.remove(r.text);
        } else if (r.type == 0x02) {
            mine.add(r.text);
            String last = r.get("last");
            Wire.Page p = new Wire.Page(last == null ? "matches" : "rejoin", "sportwatch", leagues.get(r.text), false);
            p.footer = r.text;
            for (Match m : league) {
                match(p, m, last == null ? 0 : Integer.parseInt(last));
            }
            live.send(user, p);
        }
    }

    /** Writes the match, with its events numbered after the given one */
    private static void match(Wire.Page p, Match m, int after) throws IOException {
        DataOutputStream out = p.item(20);
        out.writeInt(m.id);
        out.writeUTF(m.home);
        out.writeUTF(m.away);
        out.writeByte(m.status);
        out.writeUTF(m.status == 2 || m.status == 4 ? Long.toString((System.currentTimeMillis() - m.halfStarted) / 1000)
                : m.status == 1 ? m.startTime : "");
        out.writeUTF(m.result());
        out.writeUTF(m.comment);
        out.writeUTF("match_" + m.id);
        out.writeBoolean(true);
        List<Event> events = new ArrayList<>();
        for (Event e : m.events) {
            if (e.number > after) {
                events.add(e);
            }
        }
        out.writeInt(events.size());
        for (Event e : events) {
            out.writeByte(21);
            event(out, e);
        }
    }

    private static void event(DataOutputStream out, Event e) throws IOException {
        out.writeInt(e.number);
        out.writeByte(e.kind);
        out.writeUTF(e.minute);
        out.writeBoolean(e.home);
        out.writeUTF(e.player);
        if (e.kind == 1) {
            out.writeUTF(e.score);
        }
    }

    private Event goal(Match m, boolean home, String minute, String player) {
        if (home) {
            m.homeGoals++;
        } else {
            m.awayGoals++;
        }
        Event e = new Event(++lastEvent, 1, minute, home, player, m.result());
        m.events.add(e);
        return e;
    }

    /**
     * The operator's change to a match: goal=home|away with minute and player, status with result,
     * comment, or delete=eventNumber; it goes to every user who joined the match's league
     */
    boolean change(Map<String, String> q) throws IOException {
        Match m = q.containsKey("match") ? match(Integer.parseInt(q.get("match"))) : null;
        if (m == null) {
            return false;
        }
        Wire.Page p = new Wire.Page(Integer.toString(m.id), "sportwatch", "", false);
        if (q.containsKey("goal")) {
            Event e = goal(m, q.get("goal").equals("home"), q.getOrDefault("minute", "1'"), q.getOrDefault("player", ""));
            event(p.item(21), e);
            p.footer = m.result();
        } else if (q.containsKey("status")) {
            m.status = Integer.parseInt(q.get("status"));
            m.halfStarted = System.currentTimeMillis();
            p = new Wire.Page(Integer.toString(m.id), "sportwatch", q.get("status"), false);
            p.footer = m.result();
        } else if (q.containsKey("comment")) {
            m.comment = q.get("comment");
            p.label("comment", m.comment);
        } else if (q.containsKey("delete")) {
            m.events.removeIf(e -> Integer.toString(e.number).equals(q.get("delete")));
            p.label("delete", q.get("delete"));
        } else {
            return false;
        }
        String league = leagueOf(m);
        for (Map.Entry<Portal.User, Set<String>> e : joined.entrySet()) {
            if (e.getValue().contains(league)) {
                live.send(e.getKey(), p);
            }
        }
        return true;
    }

    /** The portal's page of a match's details */
    Wire.Page details(int id) throws IOException {
        Match m = match(id);
        if (m == null) {
            return null;
        }
        Wire.Page p = new Wire.Page("match_" + id, "sportwatch", "Match Details", true);
        p.text(m.home + " " + m.result() + " " + m.away, true, 1);
        for (Event e : m.events) {
            p.text(e.minute + " " + e.player + " (" + (e.home ? m.home : m.away) + ")");
        }
        return p.link("Back", "`1");
    }
}
