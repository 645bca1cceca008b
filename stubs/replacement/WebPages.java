/*
 * Stand-in: the fixed web hosts that the app's jobs load, moved to this machine under /web by
 * BuildConfigReader's settings: the town's news feed of the spot page (RSS 2.0 built from
 * spots.json's news, with a plain page per item), the event search's timetable page (the public
 * events by day), the account edit page (the bearer's account) and the request form's server
 * (keeps each request it is sent; answers status ok, or ng without a message).
 */
package replacement;

import static replacement.Exchanges.escape;
import static replacement.Exchanges.page;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class WebPages implements Exchanges.Route {

    private final Spots spots;
    /** The requests sent through the request form, as sent. */
    final List<Map<String, String>> requests = new ArrayList<>();

    WebPages(Spots spots) {
        this.spots = spots;
    }

    @Override
    public void handle(HttpExchange exchange) throws Exception {
        String path = String.join("/", Exchanges.parts(exchange));
        String base = "https://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getHttpContext().getPath();
        JsonNode items = spots.news.path("items");
        if (path.equals("api/v1/inquiry.php") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = Exchanges.form(exchange);
            boolean sent = !form.getOrDefault("body", "").trim().isEmpty();
            if (sent) {
                synchronized (requests) {
                    requests.add(form);
                }
            }
            Exchanges.json(exchange, sent ? 200 : 400, Map.of("status", sent ? "ok" : "ng"));
        } else if (path.equals("news/news_rss.xml")) {
            StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>");
            element(rss, "title", spots.news.path("title").asText());
            element(rss, "link", base + "/news/");
            for (String field : new String[] {"description", "copyright", "managingEditor", "language"}) {
                element(rss, field, spots.news.path(field).asText());
            }
            element(rss, "lastBuildDate", date(0));
            for (int i = 0; i < items.size(); i++) {
                rss.append("<item>");
                element(rss, "title", items.get(i).path("title").asText());
                element(rss, "link", base + "/news/" + i);
                element(rss, "guid", base + "/news/" + i);
                element(rss, "pubDate", date(items.get(i).path("daysAgo").asInt()));
                rss.append("</item>");
            }
            Exchanges.text(exchange, 200, "application/rss+xml", rss.append("</channel></rss>").toString());
        } else if (path.matches("news/\\d+") && Integer.parseInt(path.substring(5)) < items.size()) {
            JsonNode item = items.get(Integer.parseInt(path.substring(5)));
            page(exchange, item.path("title").asText(), "<p>" + date(item.path("daysAgo").asInt()) + "</p><p>"
                    + escape(item.path("text").asText()) + "</p>");
        } else if (path.equals("timetable")) {
            List<Spots.PublicEvent> events = new ArrayList<>(spots.publicEvents);
            events.sort(Comparator.comparing(event -> event.event.data.path("begin").path("date").asText()));
            StringBuilder table = new StringBuilder("<table>");
            for (Spots.PublicEvent event : events) {
                table.append("<tr><td>").append(event.event.data.path("begin").path("date").asText())
                        .append("</td><td>").append(escape(event.event.data.path("title").asText()))
                        .append("</td><td>").append(escape(event.event.data.path("location").asText())).append("</td></tr>");
            }
            page(exchange, "Timetable", table.append("</table>").toString());
        } else if (path.equals("account/edit")) {
            String account = Exchanges.account(exchange);
            page(exchange, "Account", account == null ? "<p>Not signed in.</p>"
                    : "<p>Signed in as " + escape(account) + " (" + escape(Exchanges.person(account).path("authnId").asText()) + ")</p>");
        } else {
            Exchanges.status(exchange, 404);
        }
    }

    /** The RFC 822 date of the day so many days before today, at 9:00 in the data's zone. */
    private String date(int daysAgo) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(spots.today.minusDays(daysAgo).atTime(9, 0).atZone(ZoneId.of(spots.timezone)));
    }

    private static void element(StringBuilder xml, String name, String text) {
        xml.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append('>');
    }
}
