/*
 * Models a family group with its members, places and chat messages, built either from a server
 * RFamily or locally from an id, name and icon. Update and UpdateMessages merge later server data.
 * Update replaces the member list and saves it through the SQLite singleton. UpdateMessages adds
 * only messages whose server id is not already held, saves each one, counts it in countMTE and
 * plays a chat sound. Both constructors give familyID and cacheID the same value.
 */
package net.dortenex.myfamily.model.entity.family;

import android.content.Context;

import java.util.ArrayList;

import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.db.SQLite;
import net.dortenex.myfamily.model.network.Response.RFamily;
import net.dortenex.myfamily.model.network.Response.RFamilyMessage;
import net.dortenex.myfamily.model.network.Response.RMember;

public class Family {

    private long familyID;
    private long cacheID;
    private long authorId;
    private int icon;
    /**
     * Starts at 0 and goes up by one for each new message added in UpdateMessages. The shown code
     * resets it only through the setter.
     */
    private int countMTE;
    private String name;
    private ArrayList<FamilyMember> members;
    private ArrayList<FamilyPlace> places;
    private ArrayList<FamilyMessage> messages;

    /**
     * family.Members must not be null, or the loop throws a NullPointerException. Places and
     * messages start empty whatever the response holds.
     */
    public Family(RFamily family) {
        setFamilyID(family.FamilyId);
        setCacheID(family.FamilyId);
        setName(family.Name);
        setIcon(family.Icon);
        setAuthorId(family.AuthorId);
        setCountMTE(0);
        setMembers(new ArrayList<FamilyMember>());
        setPlaces(new ArrayList<FamilyPlace>());
        setMessages(new ArrayList<FamilyMessage>());
        for (RMember member : family.Members) {
            getMembers().add(
                    new FamilyMember(member)
            );
        }
    }

    /**
     * The author is the current Master's public id, so Model.getInstance().master must already be
     * set when this constructor runs.
     */
    public Family(long id, String name, int icon) {
        setFamilyID(id);
        setCacheID(id);
        setName(name);
        setIcon(icon);
        setCountMTE(0);
        setAuthorId(Model.getInstance().master.getPublicId());
        setMembers(new ArrayList<FamilyMember>());
        setPlaces(new ArrayList<FamilyPlace>());
        setMessages(new ArrayList<FamilyMessage>());
    }

    /**
     * Only the author id and the members come from the response; name and icon keep their current
     * values. FamiliesUpdate stores the family with the new author first. The members are then
     * rebuilt from scratch and written by FamilyInsertMembers.
     */
    public void Update(Context context, RFamily family) {
        setAuthorId(family.AuthorId);
        SQLite.getInstance(context).FamiliesUpdate(this);
        setMembers(new ArrayList<FamilyMember>());
        for (RMember member : family.Members) {
            getMembers().add(
                    new FamilyMember(member)
            );
        }
        SQLite.getInstance(context).FamilyInsertMembers(this);
    }

    /**
     * Each received message is looked up by server id across every local message, and an existing
     * match is left untouched. A repeated id in one batch is inserted only once, because after the
     * first insert it is found locally. Example: local ids 5 and 7, received 7, 9, 9 — only 9 is
     * added, countMTE rises by 1 and the sound plays once.
     */
    public void UpdateMessages(Context context, ArrayList<RFamilyMessage> messages) {
        for (RFamilyMessage received : messages) {
            FamilyMessage familyMessage = null;
            for (FamilyMessage local : getMessages()) {
                if (local.getServer_id() == received.FamilyMessageId) {
                    familyMessage = local;
                }
            }
            if (familyMessage == null) {
                familyMessage = new FamilyMessage(received);
                // Storing the server id is what lets later calls recognise this message as already
                // held.
                familyMessage.setServer_id(received.FamilyMessageId);
                long id = SQLite.getInstance(context).MessageInsert(this.getFamilyID(), familyMessage);
                // The local row id is whatever MessageInsert returns for the stored row.
                familyMessage.setFamilyMessageId(id);
                getMessages().add(familyMessage);
                setCountMTE(getCountMTE() + 1);
                // Plays once per new message, so a batch of three new messages plays the sound
                // three times.
                Navigator.playChatSound(context);
            }
        }
    }


    //getters & setters

    public long getFamilyID() {
        return familyID;
    }

    public void setFamilyID(long familyID) {
        this.familyID = familyID;
    }

    public long getCacheID() {
        return cacheID;
    }

    public void setCacheID(long cacheID) {
        this.cacheID = cacheID;
    }

    public long getAuthorId() {
        return authorId;
    }

    public void setAuthorId(long authorId) {
        this.authorId = authorId;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getCountMTE() {
        return countMTE;
    }

    public void setCountMTE(int countMTE) {
        this.countMTE = countMTE;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<FamilyMember> getMembers() {
        return members;
    }

    public void setMembers(ArrayList<FamilyMember> members) {
        this.members = members;
    }

    public ArrayList<FamilyPlace> getPlaces() {
        return places;
    }

    public void setPlaces(ArrayList<FamilyPlace> places) {
        this.places = places;
    }

    /**
     * Builds a new list of messages whose getVisible() is above zero, in stored order. The list is
     * fresh, but the message objects are shared with messages.
     */
    public ArrayList<FamilyMessage> getMessagesVisible() {
        ArrayList<FamilyMessage> visible = new ArrayList<>();
        for(FamilyMessage f: messages){
            if(f.getVisible() > 0){
                visible.add(f);
            }
        }
        return visible;
    }

    public ArrayList<FamilyMessage> getMessages() {
        return messages;
    }

    public void setMessages(ArrayList<FamilyMessage> messages) {
        this.messages = messages;
    }
}
