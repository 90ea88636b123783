/*
 * Stand-in for the Nuvolink portal server: the pages it answers, each built from the request.
 */
package standin;

import java.awt.Color;
import java.io.IOException;

final class Pages {

    /** The page answering the request (sid: the session of a login); null for a page that does not exist */
    static Wire.Page page(Portal portal, Portal.User user, Wire.Request r, String sid) throws IOException, InterruptedException {
        String t = r.text;
        if (t.equals("login")) {
            return home(portal, user, sid);
        } else if (t.equals("1") && r.channel.equals("root")) {
            return home(portal, user, null);
        } else if (t.equals("1") && r.channel.equals("news")) {
            Wire.Page p = new Wire.Page("1", "news", "News", false);
            p.text("Today's news", true, 1);
            p.link("Headlines", "headlines");
            return p.link("Back", "`1");
        } else if (t.equals("headlines")) {
            Wire.Page p = new Wire.Page(t, r.channel, "Headlines", false);
            p.text("Tortenor opens a new office.");
            return p.link("Back", "`1");
        } else if (t.equals("1") && r.channel.equals("chat")) {
            Wire.Page p = new Wire.Page("1", "chat", "IM Accounts", true);
            p.text("Kestrel IM", true, 1);
            p.link("Sign in", "@in_kestrel");
            return p.link("Sign out", "@out_" + Live.KESTREL);
        } else if (t.equals("@chatrooms") && portal.live != null) {
            return portal.live.rooms();
        } else if (t.equals("R") && r.channel.equals("myplace")) {
            Wire.Page p = new Wire.Page("R", "myplace", "My Place", false);
            p.text("Your friends", true, 1);
            for (Portal.User friend : portal.usersByIdent.values()) {
                if (friend != user) {
                    Live.contact(p, friend, Live.KESTREL, 10);
                }
            }
            return p;
        } else if (t.equals("leagues") && r.channel.equals("sportwatch") && portal.live != null) {
            Wire.Page p = new Wire.Page("leagues", "sportwatch", "Live Scores", false);
            p.text("Choose a league", true, 1);
            for (java.util.Map.Entry<String, String> league : portal.live.scores.leagues.entrySet()) {
                p.link(league.getValue(), "@join_l_" + league.getKey());
            }
            return p;
        } else if (t.startsWith("match_") && portal.live != null) {
            return portal.live.scores.details(Integer.parseInt(t.substring(6)));
        } else if (t.equals("1") && r.channel.equals("text")) {
            Wire.Page p = new Wire.Page("1", "text", "Messaging Settings", true);
            p.checkbox("send_as_sms", "Send my messages as SMS", "1");
            return p.button("Save", 4, null, "smssettings", 4);
        } else if (t.equals("smssettings")) {
            Wire.Page p = new Wire.Page(t, r.channel, "Messaging Settings", true);
            p.setting("send_as_sms", "1".equals(r.get("send_as_sms")) ? "1" : "0");
            return p.text("Your messaging settings are saved.");
        } else if (t.equals("form")) {
            return form();
        } else if (t.equals("submit")) {
            return received(r, "Received");
        } else if (t.equals("camera")) {
            // shown again after the camera's preview, so the page keeps its picture (showBack)
            Wire.Page p = new Wire.Page("camera", "root", "Send a Picture", true);
            p.item(23).writeUTF("picture");
            p.out.writeUTF("Your picture");
            p.out.writeBoolean(true);
            return p.button("Upload", 4, null, "upload", 4);
        } else if (t.equals("upload")) {
            return received(r, "Uploaded");
        } else if (t.startsWith("help:")) {
            String[] parts = t.split(":", 3);
            Wire.Page p = new Wire.Page(t, "root", "Help", true);
            p.text("Help for the " + parts[1] + " page " + (parts.length > 2 ? parts[2] : ""));
            return p.link("Back", "`1");
        } else if (t.equals("]T:options:display")) {
            return options(user);
        } else if (t.equals("]T:options:save")) {
            Wire.Page p = received(r, "Options saved");
            for (Wire.Field f : r.items) {
                if (f.name().equals("time")) {
                    user.name = f.value();
                } else if (f.name().equals("pingSpeed")) {
                    user.pingSpeed = f.value();
                }
                p.setting(f.name(), f.value());
            }
            return p;
        } else if (t.equals("]T:options:reset")) {
            Wire.Page p = new Wire.Page(t, "root", "Messaging reset", true);
            p.setting("resettext", "1");
            return p.text("Your messages were cleared from this phone.");
        } else if (t.equals("slow")) {
            Thread.sleep(3000);
            return new Wire.Page(t, "root", "Slow page", true).text("At last.");
        }
        return null;
    }

    private static Wire.Page home(Portal portal, Portal.User user, String sid) throws IOException {
        Wire.Page p = new Wire.Page("1", "root", "Home", false);
        if (sid != null) {
            p.setting("sid", sid);
            p.setting("l", "1");
            p.setting("ident", user.ident);
            p.setting("time", user.name);
            if (portal.live != null) {
                p.setting("chatport", Integer.toString(portal.live.port()));
                p.setting("opensocket", "1");
            }
        }
        p.text("Welcome, " + user.name, true, 1);
        p.channel("news", "News", 0x3399FF, 1, "1", "Headlines", "headlines");
        p.channel("chat", "Instant Messaging", 0, 1, "@contacts", null, null);
        p.channel("irc", "Chatrooms", 0, 1, "@chatrooms", null, null);
        p.channel("text", "Text Messages", 0, 1, "#folders", null, null);
        p.channel("myplace", "My Place", 0, 1, "R", null, null);
        p.channel("sportwatch", "Live Scores", 0, 1, "leagues", null, null);
        p.separator();
        p.link("Sign up", "form");
        p.link("Send a picture", "camera");
        p.button("Picture of the day", 4, null, "/img/sun.png", 2);
        p.button("Missing picture", 4, null, "/img/none.png", 2);
        p.button("Tortenor on the web", 4, null, "http://www.tortenor.example/", 3);
        p.button("Latest news", 0, null, "headlines", 1);
        p.button("Vote by text", 4, "VOTE YES", "80080", 6);
        p.link("Alert me", "$alertme");
        p.link("Slow page", "slow");
        p.link("Broken page", "broken");
        p.link("Old page", "gone");
        p.image("/img/sun.png", 40, 30);
        p.image("/img/none.png", 40, 30);
        p.rawImage("badge", Portal.png(20, 10, new Color(0x33CC00), ""));
        p.item(24).writeUTF("More");
        p.out.writeByte(2);
        p.out.writeByte(0);
        p.out.writeByte(0);
        p.out.writeByte(1);
        p.out.writeByte(3);
        p.out.writeUTF("Tortenor has moved to a new home.");
        p.out.writeInt(4);
        p.out.writeBoolean(false);
        p.out.writeByte(1);
        return p;
    }

    private static Wire.Page form() throws IOException {
        Wire.Page p = new Wire.Page("form", "root", "Sign Up", false);
        p.editor("name", "Your name", "", 0, 20, 1);
        p.editor("about", "About you", "", 16, 100, 0);
        p.checkbox("news", "Send me news", "yes");
        p.item(9).writeUTF("born");
        p.out.writeUTF("Date of birth");
        p.out.writeUTF("01/01/2000");
        p.out.writeUTF("01/01/1900");
        p.out.writeUTF("31/12/2010");
        p.out.writeBoolean(true);
        p.item(10).writeUTF("colour");
        p.out.writeUTF("Favourite colour");
        p.out.writeShort(-1);
        String[] colours = {"Red", "Green", "Blue"};
        p.out.writeShort(colours.length);
        for (String c : colours) {
            p.out.writeUTF(c);
            p.out.writeUTF(c.toLowerCase());
            p.out.writeUTF("");
        }
        p.out.writeBoolean(true);
        return p.button("Submit", 4, null, "submit", 4);
    }

    private static Wire.Page options(Portal.User user) throws IOException {
        Wire.Page p = new Wire.Page("]T:options:display", "root", "Options", true);
        p.editor("time", "Your name", user.name, 0, 20, 1);
        p.editor("pingSpeed", "Ping interval (ms)", user.pingSpeed, 2, 6, 1);
        p.button("Save", 4, null, "]T:options:save", 4);
        p.link("Reset messaging", "]T:options:reset");
        return p.link("About", "^about");
    }

    /** A page listing the fields received, a line each */
    private static Wire.Page received(Wire.Request r, String subtitle) throws IOException {
        Wire.Page p = new Wire.Page(r.text, r.channel, subtitle, true);
        for (Wire.Field f : r.items) {
            p.text(f.name() + " = " + f.value());
        }
        return p;
    }
}
