package cl.uc.buzz.placefinder;

/**
 * A single address prediction in a list of autocompletions.
 */
public final class AddressPrediction {

  /**
   * These fields are package-private so the provider can read them directly when building cursor
   * rows.
   */
  String placeId;
  String description;

  public AddressPrediction(String placeId, String description) {
    this.placeId = placeId;
    this.description = description;
  }
}
