package api.model;

public class UserProfile {
}
