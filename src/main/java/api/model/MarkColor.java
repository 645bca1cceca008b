package api.model;

public class MarkColor {
}
