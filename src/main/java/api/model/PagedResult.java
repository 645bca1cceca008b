package api.model;

public class PagedResult {
}
