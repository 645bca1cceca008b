package api.model;

public class AccessRule {
}
