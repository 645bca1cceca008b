package api.model;

public class Font {
}
