package api.model;

public class ThemeColors {
}
