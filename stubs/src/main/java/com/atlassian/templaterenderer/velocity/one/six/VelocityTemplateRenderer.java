// Stand-in for the template renderer's API (not served by any registry).
package com.atlassian.templaterenderer.velocity.one.six;

import java.util.Map;

public interface VelocityTemplateRenderer {
    String renderFragment(String fragment, Map<String, Object> context);
}
