// The start: a console that does the host's part (in place of Minecraft and Forge), one line at a time from standard
// input. The world folder is the system property "world" (default: world).
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Console {
    private static final String HELP = "lines: join NAME | leave NAME | switch NAME | /COMMAND | as NAME /COMMAND | console COMMAND"
            + " | suggest /PARTIAL | op NAME | give NAME ITEM [COUNT] | inv [NAME] | place X Y Z BLOCK | use X Y Z | screen"
            + " | click X Y | type TEXT | key NAME | close | tick [N] | creative | save | stop";

    public static void main(String[] args) throws IOException {
        File world = new File(System.getProperty("world", "world"));
        Host host = new Host(world, System.out::println);
        System.out.println("Loaded " + Host.modId() + "; world folder " + world.getAbsolutePath() + ". " + HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("stop")) break;
            try {
                run(host, line);
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                System.out.println("! Missing or wrong arguments. " + HELP);
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
        }
        host.stop();
        System.out.println("Stopped; the world is saved.");
    }

    private static void run(Host host, String line) {
        String[] w = line.split("\\s+");
        String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
        switch (w[0]) {
            case "join" -> host.join(w[1]);
            case "leave" -> host.leave(w[1]);
            case "switch" -> host.switchTo(w[1]);
            case "as" -> host.command(w[1], rest.substring(rest.indexOf(' ') + 1).strip());
            case "console" -> host.console(rest);
            case "suggest" -> System.out.println("suggestions: " + host.suggest(rest));
            case "op" -> host.op(w[1]);
            case "give" -> host.give(w[1], w[2], w.length > 3 ? Integer.parseInt(w[3]) : 1);
            case "inv" -> host.inventory(w.length > 1 ? w[1] : null).forEach(System.out::println);
            case "place" -> host.place(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), w[4]);
            case "use" -> host.use(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
            case "screen" -> System.out.println(host.screen());
            case "click" -> host.click(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
            case "type" -> host.type(rest);
            case "key" -> host.key(w[1]);
            case "close" -> host.close();
            case "tick" -> host.tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "creative" -> host.creative().forEach(System.out::println);
            case "save" -> host.save();
            case "help" -> System.out.println(HELP);
            default -> {
                if (line.startsWith("/")) host.command(null, line);
                else System.out.println("! Unknown line. " + HELP);
            }
        }
    }
}
