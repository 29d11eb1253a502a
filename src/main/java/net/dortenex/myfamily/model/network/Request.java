package net.dortenex.myfamily.model.network;

import java.util.HashMap;
import java.util.Map;

import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.entity.Master;
import net.dortenex.myfamily.model.entity.user.Position;

/**
 * Bodies of the server calls (see Api).
 */
public class Request {

    /**
     * The device's UID followed by the given key, value pairs.
     */
    public static Map<String, Object> body(Object... pairs) {
        Map<String, Object> body = new HashMap<>();
        body.put("UID", Model.getInstance().master.getUid());
        for (int i = 0; i < pairs.length; i += 2)
            body.put((String) pairs[i], pairs[i + 1]);
        return body;
    }

    /**
     * The master's profile and position, under the names of RUser.
     */
    public static Map<String, Object> profile(Object... pairs) {
        Master master = Model.getInstance().master;
        Map<String, Object> body = body(pairs);
        body.put("Name", master.getName());
        body.put("Avatar", master.getPicIndex());
        body.put("AvatarImg", master.getImageUrl());
        body.put("IsChild", master.is_child() ? 1 : 0);
        body.put("IsHistory", master.is_history() ? 1 : 0);
        body.put("IsLocation", master.is_location() ? 1 : 0);
        body.put("Battary", master.getBattary());
        body.put("Language", master.getLanguage());
        body.put("os", "android");
        body.put("PushToken", master.getPush_token());
        body.put("Position", position());
        return body;
    }

    /**
     * The master's position under the names of RUserPosition; 0,0 while sharing is off.
     */
    public static Map<String, Object> position() {
        Master master = Model.getInstance().master;
        Position position = master.is_location() && master.getPosition() != null ? master.getPosition() : new Position();
        Map<String, Object> body = new HashMap<>();
        body.put("Lat", position.Lat);
        body.put("Lng", position.Lng);
        body.put("Accuracy", position.Accuracy);
        body.put("Provider", position.Provider);
        body.put("Satellites", position.Satellites);
        body.put("Time", position.Date);
        return body;
    }
}
