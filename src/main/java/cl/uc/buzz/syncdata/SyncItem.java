/*
 * Describes one change to sync: an entity type, a create, update or delete action, a reference id,
 * a priority and a payload. It travels between components as a Parcelable, with the type written
 * as its label and the action as its code. The payload is not written, so an item rebuilt from a
 * parcel has a null payload.
 */
package cl.uc.buzz.syncdata;

import android.os.Parcel;
import android.os.Parcelable;

import model.Payload;

/**
 * SyncItem : a single entity change to be synchronized
 */
public final class SyncItem implements Parcelable {

    public int refId;
    public Payload payload;
    public EntityType type;
    public ChangeAction action;
    public int priority;

    /**
     * Creates an instance
     *
     * @param type   type of entity
     * @param action the action associated with it
     * @param refId  reference id of the entity
     */
    public SyncItem(EntityType type, ChangeAction action, int refId, int priority,
                    Payload payload) {
        super();
        this.type = type;
        this.action = action;
        this.refId = refId;
        this.priority = priority;
        this.payload = payload;
    }

    public SyncItem(Parcel in) {
        // Must read fields in writeToParcel's order. An unknown label becomes UNDERGROUND, and any
        // action code other than 0 or 1 becomes DELETE.
        this.type = EntityType.fromLabel(in.readString());
        this.action = ChangeAction.fromCode(in.readInt());
        this.refId = in.readInt();
        this.priority = in.readInt();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int i) {
        out.writeString(this.type.label);
        out.writeInt(this.action.code);
        out.writeInt(this.refId);
        out.writeInt(this.priority);
    }

    public static final Creator CREATOR = new Creator() {

        @Override
        public final SyncItem createFromParcel(Parcel parcel) {
            return new SyncItem(parcel);
        }

        @Override
        public final SyncItem[] newArray(int size) {
            return new SyncItem[size];
        }
    };

}
