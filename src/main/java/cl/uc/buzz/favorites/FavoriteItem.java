/*
 * Holds one saved favorite (coordinates, type, alias, name and rank) and moves it between Android
 * components as a Parcelable. The int-based constructor serves rows read from the database and
 * turns the stored type code into a FavoriteType. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them.
 */
package cl.uc.buzz.favorites;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public final class FavoriteItem implements Parcelable {

    public LatLng location;
    public String alias, name;
    public FavoriteType type;
    public int rank;

    public FavoriteItem(double lat, double lng, int type,
                        String alias, String name, int rank) {
        this.rank = rank;
        this.name = name;
        this.alias = alias;
        // Codes outside 0 to 3 all become PLACE.
        this.type = FavoriteType.fromCode(type);
        this.location = new LatLng(lat, lng);
    }

    public FavoriteItem(LatLng location, FavoriteType type, String alias, String name, int rank) {
        this.rank = rank;
        this.name = name;
        this.alias = alias;
        this.type = type;
        this.location = location;
    }

    public FavoriteItem(Parcel in) {
        this.location = new LatLng(in.readDouble(), in.readDouble());
        this.type = FavoriteType.fromCode(in.readInt());
        this.alias = in.readString();
        this.name = in.readString();
        this.rank = in.readInt();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeDouble(this.location.latitude);
        out.writeDouble(this.location.longitude);
        out.writeInt(this.type.code);
        out.writeString(this.alias);
        out.writeString(this.name);
        out.writeInt(this.rank);
    }

    public static final Creator<FavoriteItem> CREATOR = new Creator() {

        @Override
        public final FavoriteItem createFromParcel(Parcel parcel) {
            return new FavoriteItem(parcel);
        }

        @Override
        public final FavoriteItem[] newArray(int size) {
            return new FavoriteItem[size];
        }

    };

}
