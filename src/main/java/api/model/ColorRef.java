package api.model;

public class ColorRef {
}
