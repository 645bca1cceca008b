package api.model;

public class TypedValue2 {
}
