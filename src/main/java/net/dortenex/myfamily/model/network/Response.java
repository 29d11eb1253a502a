package net.dortenex.myfamily.model.network;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's replies. Gson fills the fields by name, so the field names are the JSON keys.
 */
public class Response {

    public static class RUser {
        public long PublicID;
        public String Name;
        public int Avatar;
        public String AvatarImg;
        public int IsChild;
        public int IsHistory;
        public int Battary;
        public int isQuality;
        public String os;
        public RUserPosition Position;
    }

    /**
     * Time is in epoch milliseconds.
     */
    public static class RUserPosition {
        public double Lat;
        public double Lng;
        public float Accuracy;
        public String Provider;
        public int Satellites;
        public long Time;
    }

    public static class RMember {
        public long PublicID;
    }

    public static class RFamily {
        public long FamilyId;
        public String Name;
        public int Icon;
        public long AuthorId;
        public List<RMember> Members = new ArrayList<>();
    }

    public static class RFamilyMessage {
        public long FamilyMessageId;
        public long AuthorId;
        public String Text;
        public long Date;
        public int To;
    }

    /**
     * ErrorCode 0: joined FamilyId; 1: no family has this code; 2: already a member of FamilyId.
     */
    public static class RInvite {
        public int ErrorCode;
        public long FamilyId;
    }

    /**
     * Reply to a sync: the families of this device's user and all their members.
     */
    public static class RSync {
        public List<RFamily> Families = new ArrayList<>();
        public List<RUser> Users = new ArrayList<>();
    }

    /**
     * Reply of the calls that only report: ErrorCode 0 is success; the other fields are set by the
     * calls named beside them.
     */
    public static class RResult {
        public int ErrorCode;
        public int Code;              // invite/create
        public int CurrentVersion;    // version
        public int IsPremium;         // subs/check
        public String AvatarImg;      // user/photo
        public String SipLogin;       // voip/register
        public String SipDomain;
    }
}
