package api.model;

public class ContentItem {
}
