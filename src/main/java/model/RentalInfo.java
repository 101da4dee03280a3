/*
 * Built either from live counts or from a stored station, and passed between Android components as
 * a Parcel holding id, texts, position and counts.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * A bike rental station with its operator and live counts of bikes and free docks.
 */
public final class RentalInfo extends Payload implements Parcelable {

    public String name;
    public String address;
    public String schedule;
    public String operator;
    public int bikesAvailable;
    public int docksAvailable;

    /**
     * Live data constructor: address and schedule stay null.
     */
    public RentalInfo(int id, String name, String operator, int docksAvailable, int bikesAvailable,
                      int racks, double latitude, double longitude, int locationId,
                      String createdAt, String updatedAt) {
        super(id, new LatLng(latitude, longitude), locationId, createdAt, updatedAt);
        this.name = name;
        this.operator = operator;
        this.docksAvailable = docksAvailable;
        this.bikesAvailable = bikesAvailable;
    }

    /**
     * Stored-station constructor: both counts start at 0, and so does the city.
     */
    public RentalInfo(int id, String address, String schedule, String name, String title,
                      String operator, double latitude, double longitude) {
        super(id, new LatLng(latitude, longitude), 0, null, null);
        this.address = address;
        this.schedule = schedule;
        this.name = name;
        this.operator = operator;
    }

    /**
     * Returns the same LatLng as getLatLng.
     */
    public LatLng getPosition() {
        return latLng;
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order is the read order in createFromParcel below: id, address, schedule, name,
        // operator, latitude, longitude, bikes, docks. Changing one side alone shifts every later
        // field. City and timestamps are not written.
        out.writeInt(id);
        out.writeString(address);
        out.writeString(schedule);
        out.writeString(name);
        out.writeString(operator);
        // latLng is not null here, as both constructors build it.
        out.writeDouble(latLng.latitude);
        out.writeDouble(latLng.longitude);
        out.writeInt(bikesAvailable);
        out.writeInt(docksAvailable);
    }

    public static final Creator<RentalInfo> CREATOR = new Creator<RentalInfo>() {
        @Override
        public RentalInfo createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads follow the write order; the
            // null fills the title slot, and a restored rental has city 0 and null timestamps.
            RentalInfo rental = new RentalInfo(in.readInt(), in.readString(), in.readString(),
                    in.readString(), null, in.readString(), in.readDouble(), in.readDouble());
            rental.bikesAvailable = in.readInt();
            rental.docksAvailable = in.readInt();
            return rental;
        }

        @Override
        public RentalInfo[] newArray(int size) {
            return new RentalInfo[size];
        }
    };
}
