package api.model;

public class GeoLocation {
}
