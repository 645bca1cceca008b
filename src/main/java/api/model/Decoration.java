package api.model;

public class Decoration {
}
