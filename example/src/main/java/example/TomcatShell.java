package example;

import java.lang.reflect.Field;

import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.core.StandardContext;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

/** The memory-shell pages of the example's Tomcat (see MemShell). */
public class TomcatShell {

    /** Adds the application's filter, /hello and /inject to a Tomcat context. */
    static void add(Context context) {
        FilterDef def = new FilterDef();
        def.setFilterName("app");
        def.setFilter(new MemShell.AppFilter());
        def.setFilterClass(MemShell.AppFilter.class.getName());
        context.addFilterDef(def);
        FilterMap map = new FilterMap();
        map.setFilterName("app");
        map.addURLPattern("/hello");
        map.addURLPattern("/inject");
        context.addFilterMap(map);
        ExampleApp.add(context, "/hello", new MemShell.Hello());
        ExampleApp.add(context, "/inject", new Inject());
    }

    static Object field(Object obj, String name) throws Exception {
        Field field = obj.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(obj);
    }

    /**
     * ServletContext facade → ApplicationContext → StandardContext; a filter def, a map before the
     * others, filterStart; a wrapper mapped at /shell; an application event listener.
     */
    static class Inject extends MemShell.Inject {
        @Override
        void register(HttpServletRequest req, Filter shell) throws Exception {
            StandardContext context = (StandardContext) field(field(req.getServletContext(), "context"), "context");
            FilterDef def = new FilterDef();
            def.setFilterName("shell");
            def.setFilter(shell);
            def.setFilterClass(shell.getClass().getName());
            context.addFilterDef(def);
            FilterMap map = new FilterMap();
            map.setFilterName("shell");
            map.addURLPattern("/*");
            context.addFilterMapBefore(map);
            context.filterStart();
            Wrapper wrapper = context.createWrapper();
            wrapper.setName("shell");
            wrapper.setServletClass(shell.getClass().getName());
            wrapper.setServlet((Servlet) shell);
            context.addChild(wrapper);
            context.addServletMappingDecoded("/shell", "shell");
            context.addApplicationEventListener(shell);
        }
    }
}
