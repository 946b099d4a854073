/*
 * Decides whether a source package can be used and, if not, the message to show. An uninstalled
 * package is never available. "remanga" needs access to be required, checked and allowed, and
 * ignores updateRequired; other sources are available unless an update is required.
 */
package me.zaza.reader;

final class SourceGroupPolicy {
    static final String REMANGA_ACCESS = "developer_remanga";
    static boolean available(String sourceId, boolean installed, boolean updateRequired,
                             boolean accessRequired, boolean accessChecked, boolean allowed) {
        if (!installed) return false;
        if ("remanga".equals(sourceId)) return accessRequired && accessChecked && allowed;
        return !updateRequired;
    }

    /**
     * Returns an empty string when available, otherwise the first message that matches the same
     * inputs.
     */
    static String reason(String sourceId, boolean installed, boolean updateRequired,
                         boolean accessRequired, boolean accessChecked, boolean allowed) {
        if (!installed) return "Пакет не установлен";
        if (available(sourceId, installed, updateRequired, accessRequired,
                accessChecked, allowed)) return "";
        // For "remanga" with accessRequired false, this branch is skipped and the
        // publisher-disabled message is returned.
        if ("remanga".equals(sourceId) && accessRequired) return !accessChecked
                ? "Проверяем доступ к источнику"
                : "Источник доступен только группе «Разработчик»";
        return "Источник отключён издателем";
    }
    private SourceGroupPolicy() {}
}
