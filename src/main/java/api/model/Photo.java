package api.model;

public class Photo {
}
