// Stand-in host: plays Minecraft and Fabric for the mod - a server with one world, one client, and players who act in it.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.impl.networking.PacketQueue;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class GameHost {
    private static String modLoaded;
    public final MinecraftServer server;
    public final Minecraft client = Minecraft.getInstance();
    /** Every line the game printed: chat, action bar, joins, disconnects. */
    public final List<String> log = new ArrayList<>();
    private final Consumer<String> out;
    private final Map<String, ServerPlayer> known = new HashMap<>();

    /** Starts the server on gameDir/world with the mod loaded from fabric.mod.json, and the client beside it. */
    public GameHost(Path gameDir, Consumer<String> out) {
        this.out = out;
        FabricLoader.getInstance().setGameDir(gameDir);
        server = new MinecraftServer(gameDir.resolve("world"), true);
        server.console = this::print;
        PacketQueue.clear();
        client.player = null;
        client.level = null;
        client.gui.setScreen(null);
        if (modLoaded == null) modLoaded = loadMod();
        print(modLoaded);
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands(), server.registryAccess(), Commands.CommandSelection.INTEGRATED);
    }

    private void print(String line) {
        log.add(line);
        out.accept(line);
    }

    // Fabric Loader's part: the main entrypoints, then the client ones, as fabric.mod.json names them.
    private static String loadMod() {
        // Only the first fabric.mod.json on the classpath is read; Fabric Loader finds every mod
        // present and runs the entrypoints of all of them.
        try (InputStream in = GameHost.class.getResourceAsStream("/fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("fabric.mod.json is not on the classpath");
            JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            for (String side : new String[] {"main", "client"}) {
                JsonArray classes = entrypoints.has(side) ? entrypoints.getAsJsonArray(side) : new JsonArray();
                for (JsonElement name : classes) {
                    // Only a plain class name works here; Fabric Loader also accepts Class::member
                    // references and entry objects that name a language adapter.
                    Object entrypoint = Class.forName(name.getAsString()).getDeclaredConstructor().newInstance();
                    if (entrypoint instanceof ModInitializer main) main.onInitialize();
                    if (entrypoint instanceof ClientModInitializer clientMod) clientMod.onInitializeClient();
                }
            }
            return "Loaded " + mod.get("name").getAsString() + " " + mod.get("version").getAsString();
        } catch (IOException | ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot load the mod", exception);
        }
    }

    // ---- players ----

    /** A player connects; the first one owns the singleplayer world. Without the mod, the client plays someone else. */
    public ServerPlayer join(String name, boolean operator, boolean clientMod) {
        ServerPlayer player = known.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            player = new ServerPlayer(server, server.overworld(), new GameProfile(id, name));
            // Every new player starts at 0.5, 64, 0.5 rather than at the world spawn point as in
            // Minecraft.
            player.setPos(0.5, 64, 0.5);
            known.put(name.toLowerCase(Locale.ROOT), player);
        } else if (player.connection != null && player.connection.isConnected()) {
            throw new IllegalArgumentException(name + " is already online");
        }
        if (server.getSingleplayerProfile() == null) server.setSingleplayerProfile(player.getGameProfile());
        player.setOperator(operator);
        player.connection = new ServerGamePacketListenerImpl(server, player, clientMod);
        server.getPlayerList().add(player);
        if (client.player == null && clientMod) bindClient(player);
        print(name + " joined the game");
        try {
            // Only JOIN fires here; Fabric fires ServerPlayConnectionEvents.INIT before it.
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, new PacketSender() {}, server);
        } catch (RuntimeException error) {
            player.connection.disconnect(Component.literal("Internal Exception: " + error.getMessage()));
        }
        deliver();
        return player;
    }

    public void leave(String name) {
        player(name).connection.disconnect(Component.literal("Disconnected"));
        deliver();
    }

    public ServerPlayer player(String name) {
        ServerPlayer player = known.get(name.toLowerCase(Locale.ROOT));
        if (player == null) throw new IllegalArgumentException("No player named " + name);
        return player;
    }

    /** The client now plays this player (its earlier session ends; the view fills with the next update). */
    public void as(String name) {
        ServerPlayer player = player(name);
        if (player.connection == null || !player.connection.isConnected() || !player.connection.hasClientMod()) {
            throw new IllegalArgumentException(name + " is not online with the client mod");
        }
        if (client.player != null) endClientSession();
        bindClient(player);
    }

    private void bindClient(ServerPlayer player) {
        // Binding the client fires no ClientPlayConnectionEvents.INIT or JOIN, unlike Fabric on a
        // real connection; only the DISCONNECT in endClientSession reaches client listeners.
        client.player = player;
        client.level = player.level();
    }

    private void endClientSession() {
        client.gui.setScreen(null);
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ClientPacketListener(), client);
        client.player = null;
        client.level = null;
    }

    public ServerPlayer current() {
        if (!(client.player instanceof ServerPlayer player)) throw new IllegalStateException("No player is playing on the client");
        return player;
    }

    /** A line typed in chat: a command when it starts with /, else a chat message to everyone. */
    public void chat(String line) {
        ServerPlayer player = current();
        if (line.startsWith("/")) {
            try {
                server.getCommands().execute(line.substring(1), new CommandSourceStack(player));
            } catch (CommandSyntaxException unknown) {
                player.sendSystemMessage(Component.literal(unknown.getMessage()), false);
            } catch (RuntimeException error) {
                player.sendSystemMessage(Component.literal("An unexpected error occurred trying to execute that command: " + error), false);
            }
        } else {
            for (ServerPlayer online : server.getPlayerList().getPlayers()) {
                online.sendSystemMessage(Component.literal("<" + player.getGameProfile().name() + "> " + line), false);
            }
        }
        deliver();
    }

    // ---- time ----

    /** Each tick: the server ticks (game time +1, entities, END_SERVER_TICK), then the client, then packets arrive. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            // Server and client advance in lockstep here, while in the game they run on separate
            // threads at their own pace; only END_CLIENT_TICK fires for the client, never Fabric's
            // START_CLIENT_TICK.
            server.tickServer();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            deliver();
        }
    }

    /** Delivers the packets in flight both ways, and ends the client's session if its player was disconnected. */
    public void deliver() {
        PacketQueue.deliverAll();
        if (client.player instanceof ServerPlayer player && !player.connection.isConnected()) endClientSession();
    }

    // ---- the current player in the world ----

    public void give(String item, int count) {
        ItemStack stack = stack(item, count);
        if (!current().getInventory().add(stack) && !stack.isEmpty()) print("Inventory full");
    }

    /** "minecraft:diamond_pickaxe[silk_touch=1]" or "oak_log": an item with optional enchantment levels. */
    public static ItemStack stack(String text, int count) {
        int bracket = text.indexOf('[');
        Identifier id = Identifier.tryParse(bracket < 0 ? text : text.substring(0, bracket));
        Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
        if (item == null || item == Items.AIR) throw new IllegalArgumentException("Unknown item " + text);
        ItemStack stack = new ItemStack(item, count);
        if (bracket >= 0) {
            ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
            for (String entry : text.substring(bracket + 1, text.length() - 1).split(",")) {
                String[] parts = entry.split("=");
                Enchantment enchantment = BuiltInRegistries.ENCHANTMENT.getValue(Identifier.tryParse(parts[0].trim()));
                if (enchantment == null) throw new IllegalArgumentException("Unknown enchantment " + parts[0]);
                enchantments.set(BuiltInRegistries.ENCHANTMENT.wrapAsHolder(enchantment), parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 1);
            }
            stack.set(DataComponents.ENCHANTMENTS, enchantments.toImmutable());
        }
        return stack;
    }

    public void hold(int slot) { current().getInventory().setSelectedSlot(slot); }

    public void mode(String mode) { current().setGameMode(GameType.valueOf(mode.toUpperCase(Locale.ROOT))); }

    public void tp(double x, double y, double z) { current().setPos(x, y, z); }

    /** Turns the current player to look at the centre of a block. */
    public void look(int x, int y, int z) {
        ServerPlayer player = current();
        player.setLookAngle(new Vec3(x + 0.5, y + 0.5, z + 0.5).subtract(player.getEyePosition()));
    }

    /** "minecraft:wheat[age=7]" or "stone". */
    public void set(int x, int y, int z, String text) { server.overworld().setBlock(new BlockPos(x, y, z), blockState(text), 3); }

    public static BlockState blockState(String text) {
        int bracket = text.indexOf('[');
        Identifier id = Identifier.tryParse(bracket < 0 ? text : text.substring(0, bracket));
        Block block = id == null ? null : BuiltInRegistries.BLOCK.getValue(id);
        if (block == null) throw new IllegalArgumentException("Unknown block " + text);
        BlockState state = block.defaultBlockState();
        if (bracket >= 0) {
            for (String entry : text.substring(bracket + 1, text.length() - 1).split(",")) {
                String[] parts = entry.split("=");
                state = withProperty(state, parts[0].trim(), parts.length > 1 ? parts[1].trim() : "");
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        T parsed = property.parse(value);
        if (parsed == null) throw new IllegalArgumentException("Bad value " + value + " for " + property.getName());
        return state.setValue(property, parsed);
    }

    private static BlockState withProperty(BlockState state, String name, String value) {
        for (Property<?> property : state.getBlock().getProperties()) if (property.getName().equals(name)) return with(state, property, value);
        throw new IllegalArgumentException(state + " has no property " + name);
    }

    public boolean breakBlock(int x, int y, int z) {
        boolean broken = current().gameMode.destroyBlock(new BlockPos(x, y, z));
        deliver();
        return broken;
    }

    public void use(int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        current().gameMode.useItemOn(new BlockHitResult(new Vec3(x + 0.5, y + 1, z + 0.5), Direction.UP, pos));
        deliver();
    }

    public Entity spawn(String type, int x, int y, int z) {
        EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.tryParse(type));
        Entity entity = entityType == null ? null : entityType.spawn(server.overworld(), new BlockPos(x, y, z), EntitySpawnReason.COMMAND);
        if (entity == null) throw new IllegalArgumentException("Cannot spawn " + type);
        return entity;
    }

    public Entity entity(int id) {
        for (Entity entity : server.overworld().getEntities()) if (entity.getId() == id) return entity;
        throw new IllegalArgumentException("No entity " + id);
    }

    public String entities() {
        StringBuilder text = new StringBuilder();
        for (Entity entity : server.overworld().getEntities()) {
            text.append(entity.getId()).append(' ').append(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())).append(" at ").append(entity.position());
            if (entity instanceof LivingEntity living) text.append(" health ").append(living.getHealth());
            if (entity instanceof ItemEntity item) text.append(' ').append(describe(item.getItem()));
            text.append('\n');
        }
        return text.toString();
    }

    public void attack(int id) {
        current().attack(entity(id));
        deliver();
    }

    /** Damage with no attacker: "fall" (as a launched mob lands) or "lightning". */
    public void damage(int id, String kind, float amount) {
        if (!(entity(id) instanceof LivingEntity living)) throw new IllegalArgumentException("Entity " + id + " cannot be hurt");
        DamageSource source = kind.equals("fall") ? living.damageSources().fall() : living.damageSources().lightningBolt();
        living.hurtServer(server.overworld(), source, amount);
        deliver();
    }

    /** Casts the held rod at the aimed water; with a bobber out, a fish bites and the rod reels it in. */
    public void fish() {
        ServerPlayer player = current();
        if (!player.getMainHandItem().is(Items.FISHING_ROD)) throw new IllegalStateException("Hold a fishing rod first");
        // A bite is forced at once on the bobber already out, where Minecraft waits a random time
        // before a fish bites.
        if (player.fishing != null) player.fishing.talvaNor$setNibble(20);
        player.getMainHandItem().getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        deliver();
    }

    /** Presses a key mapping, named by its key ("A") or its name ("active_one"), then the client ticks. */
    public void key(String name) {
        for (KeyMapping mapping : KeyMapping.ALL.values()) {
            if (mapping.getName().endsWith(name) || mapping.getTranslatedKeyMessage().getString().equalsIgnoreCase(name)) {
                mapping.press();
                ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
                deliver();
                return;
            }
        }
        throw new IllegalArgumentException("No key " + name);
    }

    public String inventory() {
        Inventory inventory = current().getInventory();
        StringBuilder text = new StringBuilder();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()) text.append(slot == inventory.getSelectedSlot() ? "*" : " ").append(slot).append(": ").append(describe(stack)).append('\n');
        }
        return text.toString();
    }

    public static String describe(ItemStack stack) {
        String text = stack.getCount() + " " + stack.getItem().getName(stack).getString();
        ItemEnchantments enchantments = stack.get(DataComponents.ENCHANTMENTS);
        return enchantments == null || enchantments.size() == 0 ? text : text + " " + enchantments.entrySet().stream()
                .map(entry -> Enchantment.getFullname(entry.getKey(), entry.getIntValue()).getString()).toList();
    }

    // ---- the client ----

    public Screen screen() { return client.gui.screen(); }

    private GuiGraphicsExtractor render() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(client.getGuiWidth(), client.getGuiHeight());
        Screen screen = screen();
        if (screen == null) throw new IllegalStateException("No screen is open");
        screen.extractRenderState(graphics, -1, -1, 0F);
        return graphics;
    }

    /** The widgets the open screen draws now, in order. */
    public List<AbstractWidget> widgets() { return render().widgets; }

    /** The open screen: its title, the text and items it drew, and its widgets. */
    public String screenText() {
        if (screen() == null) return "No screen is open.\n";
        GuiGraphicsExtractor graphics = render();
        StringBuilder text = new StringBuilder("Screen: " + screen().getTitle().getString() + "\n");
        drawn(graphics, text);
        int box = 0;
        for (AbstractWidget widget : graphics.widgets) {
            if (widget instanceof EditBox edit) {
                text.append("  [edit ").append(box++).append("] ").append(edit.getMessage().getString()).append(" = \"").append(edit.getValue()).append('"');
                if (edit.getValue().isEmpty() && edit.getHint() != null) text.append(" (").append(edit.getHint().getString()).append(')');
                if (!edit.isEditable()) text.append(" (locked)");
            } else {
                text.append("  [").append(widget.getMessage().getString()).append(']').append(widget.active ? "" : " (inactive)");
            }
            text.append(" at ").append(widget.getX()).append(',').append(widget.getY()).append('\n');
        }
        return text.toString();
    }

    private static void drawn(GuiGraphicsExtractor graphics, StringBuilder text) {
        List<GuiGraphicsExtractor.Text> lines = new ArrayList<>(graphics.texts);
        lines.sort(Comparator.comparingInt(GuiGraphicsExtractor.Text::y).thenComparingInt(GuiGraphicsExtractor.Text::x));
        for (GuiGraphicsExtractor.Text line : lines) text.append("  ").append(line.text()).append("   (").append(line.x()).append(',').append(line.y()).append(")\n");
        for (GuiGraphicsExtractor.DrawnItem item : graphics.items) {
            text.append("  item ").append(describe(item.stack())).append("   (").append(item.x()).append(',').append(item.y()).append(")\n");
        }
    }

    /** What the HUD layers draw now. */
    public String hud() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(client.getGuiWidth(), client.getGuiHeight());
        HudElementRegistry.render(graphics);
        StringBuilder text = new StringBuilder();
        drawn(graphics, text);
        return text.toString();
    }

    /** Left-clicks a widget by its label, else drawn text, else a drawn item by name. */
    public void click(String label) {
        GuiGraphicsExtractor graphics = render();
        for (AbstractWidget widget : graphics.widgets) {
            if (!widget.getMessage().getString().equals(label)) continue;
            if (!widget.active) throw new IllegalStateException("[" + label + "] is inactive");
            click(widget.getX() + widget.getWidth() / 2, widget.getY() + widget.getHeight() / 2);
            return;
        }
        for (GuiGraphicsExtractor.Text text : graphics.texts) {
            if (text.text().equals(label)) {
                click(text.x() + 2, text.y() + 2);
                return;
            }
        }
        for (GuiGraphicsExtractor.DrawnItem item : graphics.items) {
            if (item.stack().getItem().getName(item.stack()).getString().equals(label)) {
                click(item.x() + 8, item.y() + 8);
                return;
            }
        }
        throw new IllegalArgumentException("Nothing labelled \"" + label + "\" on the screen");
    }

    public void click(int x, int y) {
        MouseButtonEvent event = new MouseButtonEvent(x, y, 0);
        screen().mouseClicked(event, false);
        if (screen() != null) screen().mouseReleased(event);
        deliver();
    }

    /** Presses at one point, drags to another and releases there. */
    public void drag(int fromX, int fromY, int toX, int toY) {
        Screen screen = screen();
        screen.mouseClicked(new MouseButtonEvent(fromX, fromY, 0), false);
        screen.mouseDragged(new MouseButtonEvent(toX, toY, 0), toX - fromX, toY - fromY);
        screen.mouseReleased(new MouseButtonEvent(toX, toY, 0));
        deliver();
    }

    /** Replaces the text of the screen's n-th visible edit box, as a player selecting it and typing would. */
    public void type(int index, String text) {
        List<EditBox> boxes = new ArrayList<>();
        for (AbstractWidget widget : render().widgets) if (widget instanceof EditBox box) boxes.add(box);
        if (index < 0 || index >= boxes.size()) throw new IllegalArgumentException("No edit box " + index);
        EditBox box = boxes.get(index);
        if (!box.isEditable()) throw new IllegalStateException("Edit box " + index + " is locked");
        screen().setFocused(box);
        box.setValue(text);
        deliver();
    }

    public void scroll(int x, int y, double amount) {
        screen().mouseScrolled(x, y, 0, amount);
        deliver();
    }

    public void close() {
        screen().onClose();
        deliver();
    }

    /** SERVER_STOPPING fires, then every player disconnects and the client leaves. */
    public void stop() {
        // Only SERVER_STOPPING fires; Fabric's SERVER_STOPPED, which follows shutdown, is never
        // fired by this host.
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) player.connection.disconnect(Component.literal("Server closed"));
        if (client.player != null) endClientSession();
        PacketQueue.clear();
        print("Server stopped");
    }

    public ServerLevel level() { return server.overworld(); }
}
