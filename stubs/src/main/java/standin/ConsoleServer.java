package standin;

import java.io.*;
import java.lang.reflect.Method;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

import mineverse.Aust1n46.chat.api.MineverseChatAPI;
import mineverse.Aust1n46.chat.api.events.VentureChatEvent;
import mineverse.Aust1n46.chat.channel.ChatChannel;
import net.md_5.bungee.api.chat.*;
import net.md_5.bungee.chat.ComponentSerializer;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.*;
import org.yaml.snakeyaml.Yaml;

/** Stand-in for a Spigot server with VentureChat: loads plugins/*.jar, then takes the console lines the README names. */
public class ConsoleServer implements Server, PluginManager, BukkitScheduler {

    private record Handler(EventPriority priority, Listener listener, Method method) {
    }

    private final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, JavaPlugin> commands = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println(message);
        }

        @Override
        public boolean hasPermission(String name) {
            // Grants every permission; Bukkit's console, though op, is denied permissions declared
            // with default false.
            return true;
        }
    };

    public ConsoleServer() {
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        ConsoleServer server = new ConsoleServer();
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars)
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}), new File("plugins"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.equals("stop"); )
            server.handle(line);
        server.stop();
        System.exit(0);
    }

    /** Enables the plug-in that plugin.yml in the loader names, with its data folder in pluginsFolder. */
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader, File pluginsFolder) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(name, new File(pluginsFolder, name));
        plugins.add(plugin);
        ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()
                .forEach(command -> commands.put(command, plugin));
        onMainThread(() -> plugin.setEnabled(true));
    }

    public void stop() {
        onMainThread(() -> plugins.forEach(plugin -> plugin.setEnabled(false)));
        mainThread.shutdown();
    }

    public void handle(String line) {
        onMainThread(() -> {
            String[] words = line.split(" ");
            if (words[0].equals("join") && words.length > 2) {
                StandInPlayer player = new StandInPlayer(words[1], words[2].split(",")[0], words.length > 3 && words[3].equals("op"));
                players.put(player.name, player);
                MineverseChatAPI.join(player, List.of(words[2].split(",")));
                return;
            }
            CommandSender sender = console;
            String text = line;
            int colon = line.indexOf(": ");
            if (colon > 0 && players.containsKey(line.substring(0, colon))) {
                sender = players.get(line.substring(0, colon));
                text = line.substring(colon + 2);
            }
            if (text.startsWith("/"))
                command(sender, text.substring(1).split(" "));
            else if (sender instanceof StandInPlayer player)
                chat(player, text);
            else
                System.out.println("Unknown command");
        });
    }

    private void command(CommandSender sender, String[] words) {
        String name = words[0].toLowerCase();
        // Commands are matched by name only. The permission from plugin.yml is never tested, and
        // the result of onCommand is dropped. Bukkit checks that permission first, and sends the
        // usage text when onCommand returns false.
        JavaPlugin plugin = commands.get(name);
        if (plugin == null)
            sender.sendMessage("Unknown command");
        else
            plugin.onCommand(sender, new Command(name) {}, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The stand-in VentureChat's part: "[channel] name: text", a click on the name runs /msg name. */
    private void chat(StandInPlayer player, String text) {
        String json = ComponentSerializer.toString(new ComponentBuilder("[" + player.channel + "] ")
                .append(player.name).event(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/msg " + player.name))
                .append(": " + text, ComponentBuilder.FormatRetention.NONE).create());
        callEvent(new VentureChatEvent(MineverseChatAPI.getOnlineMineverseChatPlayer(player),
                ChatChannel.getChannel(player.channel), text, json));
    }

    private void onMainThread(Runnable task) {
        try {
            mainThread.submit(task).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            // Any public annotated method with one parameter is taken, whatever that parameter's
            // type. Bukkit also scans declared methods and skips handlers whose parameter is not
            // an Event.
            if (annotation != null && method.getParameterCount() == 1)
                handlers.add(new Handler(annotation.priority(), listener, method));
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    @Override
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            // ignoreCancelled is never read, unlike Bukkit, which skips such handlers for
            // cancelled events.
            if (!handler.method.getParameterTypes()[0].isInstance(event))
                continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        mainThread.schedule(task, delay * 50, TimeUnit.MILLISECONDS);
        return new BukkitTask() {};
    }

    /** A player who joined: prints what it gets as "[name] text", components as JSON. */
    private record StandInPlayer(String name, String channel, boolean op) implements Player {

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        }

        @Override
        public boolean hasPermission(String permission) {
            // Returns op for every permission; in Bukkit, non-op players also hold permissions
            // declared with default true.
            return op;
        }

        @Override
        public void sendMessage(String message) {
            System.out.println("[" + name + "] " + message);
        }

        @Override
        public Player.Spigot spigot() {
            return new Player.Spigot() {
                @Override
                public void sendMessage(BaseComponent... components) {
                    StandInPlayer.this.sendMessage(ComponentSerializer.toString(components));
                }
            };
        }
    }
}
