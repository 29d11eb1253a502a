/*
 * Represents a family member by its public id alone, taken from a raw id or from the server's
 * RMember. It is Serializable so it can be passed in serialized form.
 */
package net.dortenex.myfamily.model.entity.family;

import java.io.Serializable;

import net.dortenex.myfamily.model.network.Response.RMember;

public class FamilyMember implements Serializable {

    private long publicId;

    public long getPublicId() {
        return publicId;
    }

    public void setPublicId(long publicId) {
        this.publicId = publicId;
    }

    public FamilyMember(long id) {
        setPublicId(id);
    }

    public FamilyMember(RMember member) {
        setPublicId(member.PublicID);
    }

}
