package example;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The example's servlets that do what the file, log4j, native and code-security plugins guard, each
 * on the input of its request: it answers "200 done: ..." or "500 failed: <what was thrown>".
 */
public class GuardedServlets {

    static void addAll(Context context) {
        ExampleApp.add(context, "/write", new Work("/write") {
            void run(HttpServletRequest req, StringBuilder out) throws Exception {
                try (FileOutputStream stream = new FileOutputStream(new File(req.getParameter("f")), false)) {
                    stream.write(String.valueOf(req.getParameter("d")).getBytes("UTF-8"));
                }
                out.append("wrote ").append(req.getParameter("f"));
            }
        });
        ExampleApp.add(context, "/delete", new Work("/delete") {
            void run(HttpServletRequest req, StringBuilder out) {
                out.append("deleted ").append(new File(req.getParameter("f")).delete());
            }
        });
        ExampleApp.add(context, "/rename", new Work("/rename") {
            void run(HttpServletRequest req, StringBuilder out) {
                out.append("renamed ").append(new File(req.getParameter("f")).renameTo(new File(req.getParameter("t"))));
            }
        });
        ExampleApp.add(context, "/create", new Work("/create") {
            void run(HttpServletRequest req, StringBuilder out) throws Exception {
                out.append("created ").append(new File(req.getParameter("f")).createNewFile());
            }
        });
        ExampleApp.add(context, "/copy", new Work("/copy") {
            void run(HttpServletRequest req, StringBuilder out) throws Exception {
                out.append("copied to ").append(Files.copy(Paths.get(req.getParameter("f")), Paths.get(req.getParameter("t"))));
            }
        });
        ExampleApp.add(context, "/remove", new Work("/remove") {
            void run(HttpServletRequest req, StringBuilder out) throws Exception {
                for (String f : req.getParameterValues("f")) {
                    Files.delete(Paths.get(f));
                }
                out.append("removed ").append(req.getParameterValues("f").length);
            }
        });
        ExampleApp.add(context, "/log", new Work("/log") {
            final Logger logger = LogManager.getLogger(GuardedServlets.class);

            void run(HttpServletRequest req, StringBuilder out) {
                logger.error(req.getParameter("m"));
                out.append("logged");
            }
        });
        ExampleApp.add(context, "/unsafe", new Work("/unsafe") {
            void run(HttpServletRequest req, StringBuilder out) throws Exception {
                Field field = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
                field.setAccessible(true);
                sun.misc.Unsafe unsafe = (sun.misc.Unsafe) field.get(null);
                long address = unsafe.allocateMemory(8);
                try {
                    unsafe.putAddress(address, Long.parseLong(req.getParameter("v")));
                    out.append("read back ").append(unsafe.getAddress(address));
                } finally {
                    unsafe.freeMemory(address);
                }
            }
        });
        ExampleApp.add(context, "/load", new Work("/load") {
            void run(HttpServletRequest req, StringBuilder out) {
                System.load(req.getParameter("lib"));
                out.append("loaded ").append(req.getParameter("lib"));
            }
        });
        ExampleApp.add(context, "/retransform", new Work("/retransform") {
            void run(HttpServletRequest req, StringBuilder out) throws Exception {
                Instrumentation inst = RetransformAgent.instrumentation;
                if (inst == null) {
                    throw new IllegalStateException("started without -javaagent:example.jar");
                }
                inst.retransformClasses(Class.forName(req.getParameter("c")));
                out.append("retransformed ").append(req.getParameter("c"));
            }
        });
    }

    /** A servlet that runs one piece of work and answers what it did or what it threw. */
    abstract static class Work extends HttpServlet {
        private final String name;

        Work(String name) {
            this.name = name;
        }

        abstract void run(HttpServletRequest req, StringBuilder out) throws Exception;

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            StringBuilder out = new StringBuilder();
            try {
                run(req, out);
                resp.getWriter().print("done: " + out);
            } catch (Throwable t) {
                resp.setStatus(500);
                resp.getWriter().print(name + " failed: " + t);
            }
        }
    }
}
