package plugin;

/**
 * The outside services that plugins are for. value() is the service id stored with their
 * third-party accounts (service_id).
 */
public enum PluginConfig {
    RUNKEEPER("com.runkeeper"),
    ;

    private final String serviceId;

    PluginConfig(String serviceId) {
        this.serviceId = serviceId;
    }

    public String value() {
        return serviceId;
    }
}
