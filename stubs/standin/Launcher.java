// Stand-in launcher: starts the host on a game folder (default run/) and plays it from typed lines.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Launcher {
    private Launcher() {}

    public static void main(String[] args) throws Exception {
        GameHost host = new GameHost(Path.of(args.length > 0 ? args[0] : "run"), System.out::println);
        host.join(args.length > 1 ? args[1] : "Player", false, true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("stop")) break;
            try {
                run(host, line);
            } catch (RuntimeException error) {
                System.out.println("! " + error.getMessage());
            }
        }
        host.stop();
    }

    private static void run(GameHost host, String line) {
        if (line.startsWith("/")) {
            host.chat(line);
            return;
        }
        String[] w = line.split(" +");
        String rest = line.substring(w[0].length()).strip();
        switch (w[0]) {
            case "say" -> host.chat(rest);
            case "join" -> host.join(w[1], rest.contains(" op"), !rest.contains("nomod"));
            case "leave" -> host.leave(w[1]);
            case "as" -> host.as(w[1]);
            case "give" -> host.give(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1);
            case "hold" -> host.hold(Integer.parseInt(w[1]));
            case "mode" -> host.mode(w[1]);
            case "tp" -> host.tp(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
            case "look" -> host.look(i(w[1]), i(w[2]), i(w[3]));
            case "set" -> host.set(i(w[1]), i(w[2]), i(w[3]), w[4]);
            case "break" -> System.out.println(host.breakBlock(i(w[1]), i(w[2]), i(w[3])) ? "Broken" : "Nothing broken");
            case "use" -> host.use(i(w[1]), i(w[2]), i(w[3]));
            case "spawn" -> System.out.println("Spawned entity " + host.spawn(w[1], i(w[2]), i(w[3]), i(w[4])).getId());
            case "entities" -> System.out.print(host.entities());
            case "attack" -> host.attack(i(w[1]));
            case "damage" -> host.damage(i(w[1]), w[2], Float.parseFloat(w[3]));
            case "fish" -> host.fish();
            case "key" -> host.key(w[1]);
            case "tick" -> host.tick(w.length > 1 ? i(w[1]) : 1);
            case "screen" -> System.out.print(host.screenText());
            case "click" -> {
                if (w.length == 3 && w[1].matches("-?\\d+") && w[2].matches("-?\\d+")) host.click(i(w[1]), i(w[2]));
                else host.click(rest);
            }
            case "drag" -> host.drag(i(w[1]), i(w[2]), i(w[3]), i(w[4]));
            case "type" -> host.type(i(w[1]), rest.substring(w[1].length()).strip());
            case "scroll" -> host.scroll(i(w[1]), i(w[2]), Double.parseDouble(w[3]));
            case "close" -> host.close();
            case "hud" -> System.out.print(host.hud());
            case "inv" -> System.out.print(host.inventory());
            default -> System.out.println("! Unknown verb " + w[0]);
        }
    }

    private static int i(String number) { return Integer.parseInt(number); }
}
