/*
 * Carries a client's edit of one saved template's properties to the server and applies it there.
 * encode and decode write and read the same fields in the same order. Custom attributes travel as
 * pairs of key and JSON text, which parseJson turns back into JSON elements. handle defers the
 * work to a queued task, where handlePacket checks that the sender holds the building tool and
 * refreshes the TemplateManager. It then renames the template if the requested id differs, copies
 * every field onto its metadata and saves it; on success it sends the template list back with a
 * confirmation message.
 */
package minelio.hundred_years_war.main.network.packets;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.item.BuildingToolItem;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.template.TemplateMetadata;

public class UpdateTemplatePropertiesPacket {
   /**
    * Id of the template as it currently exists on the server; used to look up its metadata and as
    * the source of any rename.
    */
   private final String templateId;
   /**
    * Id the client wants the template to have; it is normalized before being compared with
    * templateId.
    */
   private final String requestedTemplateId;
   private final String requestedTemplateName;
   private final boolean enableGeneration;
   private final int generationWeight;
   private final int connectionLayerDepth;
   private final int minGenerationHeight;
   private final int maxGenerationHeight;
   private final boolean generateOnSurface;
   /**
    * Free-form attributes keyed by name; values may be any JSON element, and a null value on the
    * sending side arrives after decode as JsonNull.
    */
   private final Map<String, JsonElement> customAttributes;

   public UpdateTemplatePropertiesPacket(String templateId, String requestedTemplateId, String requestedTemplateName, boolean enableGeneration, int generationWeight, int connectionLayerDepth, int minGenerationHeight, int maxGenerationHeight, boolean generateOnSurface, Map<String, JsonElement> customAttributes) {
      this.templateId = templateId;
      this.requestedTemplateId = requestedTemplateId;
      this.requestedTemplateName = requestedTemplateName;
      this.enableGeneration = enableGeneration;
      this.generationWeight = generationWeight;
      this.connectionLayerDepth = connectionLayerDepth;
      this.minGenerationHeight = minGenerationHeight;
      this.maxGenerationHeight = maxGenerationHeight;
      this.generateOnSurface = generateOnSurface;
      this.customAttributes = customAttributes;
   }

   public static void encode(UpdateTemplatePropertiesPacket msg, FriendlyByteBuf buf) {
      buf.writeUtf(msg.templateId);
      buf.writeUtf(msg.requestedTemplateId);
      buf.writeUtf(msg.requestedTemplateName);
      buf.writeBoolean(msg.enableGeneration);
      buf.writeInt(msg.generationWeight);
      buf.writeInt(msg.connectionLayerDepth);
      buf.writeInt(msg.minGenerationHeight);
      buf.writeInt(msg.maxGenerationHeight);
      buf.writeBoolean(msg.generateOnSurface);
      // The count goes first as a VarInt so decode knows how many pairs to read. A null value is
      // written as an empty string, which parseJson reads back as JsonNull; other values are
      // written as their JSON text.
      buf.writeVarInt(msg.customAttributes.size());
      msg.customAttributes.forEach((key, value) -> {
         buf.writeUtf(key);
         buf.writeUtf(value == null ? "" : value.toString());
      });
   }

   /**
    * Reads fields in exactly the order encode writes them; changing one side without the other
    * shifts every later read.
    */
   public static UpdateTemplatePropertiesPacket decode(FriendlyByteBuf buf) {
      String templateId = buf.readUtf();
      String requestedTemplateId = buf.readUtf();
      String requestedTemplateName = buf.readUtf();
      boolean enableGeneration = buf.readBoolean();
      int generationWeight = buf.readInt();
      int connectionLayerDepth = buf.readInt();
      int minGenerationHeight = buf.readInt();
      int maxGenerationHeight = buf.readInt();
      boolean generateOnSurface = buf.readBoolean();
      int size = buf.readVarInt();
      Map<String, JsonElement> attributes = new HashMap<>(size);

      for (int i = 0; i < size; i++) {
         String key = buf.readUtf();
         String json = buf.readUtf();
         attributes.put(key, parseJson(json));
      }

      return new UpdateTemplatePropertiesPacket(templateId, requestedTemplateId, requestedTemplateName, enableGeneration, generationWeight, connectionLayerDepth, minGenerationHeight, maxGenerationHeight, generateOnSurface, attributes);
   }

   /**
    * The handled flag is set at once, while handlePacket runs later from the queued task; a packet
    * with no sending player is dropped without effect.
    */
   public static void handle(UpdateTemplatePropertiesPacket msg, Supplier<PacketContext> ctx) {
      PacketContext context = ctx.get();
      context.enqueueWork(() -> {
         ServerPlayer player = context.getSender();
         if (player != null) {
            handlePacket(player, msg);
         }
      });
      context.setPacketHandled(true);
   }

   public static void handlePacket(ServerPlayer player, UpdateTemplatePropertiesPacket msg) {
      // Templates are saved and overwritten with the building tool, so its holder may edit them.
      if (!(player.getMainHandItem().getItem() instanceof BuildingToolItem)) {
         return;
      }

      // The manager is initialized on first use with the player's server and rescanned on every
      // later packet, so the lookup below runs against a freshly scanned set of templates.
      TemplateManager templateManager = TemplateManager.getInstance();
      if (!templateManager.isInitialized()) {
         templateManager.initialize(player.getServer());
      } else {
         templateManager.rescanTemplates();
      }

      TemplateMetadata metadata = templateManager.getMetadata(msg.templateId);
      if (metadata == null) {
         player.displayClientMessage(Component.literal("Template not found: " + msg.templateId).withStyle(ChatFormatting.RED), true);
      } else {
         String finalTemplateId = msg.templateId;
         // If normalizing the requested id gives exactly the current id, no rename happens;
         // otherwise the manager returns the final id, and a null result stops here before any
         // field is changed or saved.
         String normalizedRequestedId = TemplateManager.normalizeTemplateId(msg.requestedTemplateId);
         if (!msg.templateId.equals(normalizedRequestedId)) {
            finalTemplateId = templateManager.renameTemplate(msg.templateId, normalizedRequestedId);
            if (finalTemplateId == null) {
               player.displayClientMessage(Component.literal("Failed to rename template: " + msg.templateId).withStyle(ChatFormatting.RED), true);
               return;
            }

            // The metadata takes the id returned by renameTemplate, which is also the id it is
            // saved under and the id sent back to the client below.
            metadata.setTemplateId(finalTemplateId);
         }

         metadata.setName(msg.requestedTemplateName);
         metadata.setGenerationEnabled(msg.enableGeneration);
         metadata.setGenerationWeight(msg.generationWeight);
         metadata.setConnectionLayerDepth(msg.connectionLayerDepth);
         metadata.setMinGenerationHeight(msg.minGenerationHeight);
         metadata.setMaxGenerationHeight(msg.maxGenerationHeight);
         metadata.setGenerateOnSurface(msg.generateOnSurface);
         metadata.setCustomAttributes(msg.customAttributes);
         // Runs after all the setters, so it works on the metadata as the client just set it,
         // custom attributes included.
         metadata.ensureCommonAttributes();
         boolean success = templateManager.saveMetadataToFile(finalTemplateId, metadata);
         if (success) {
            // The list of all metadata goes out together with finalTemplateId, so after a rename
            // the client receives the new id rather than the old one.
            ServerPacketHandler.sendTemplateList(player, templateManager.getAllMetadata(), finalTemplateId);
            player.displayClientMessage(Component.translatable("gui.hundred_years_war.template_properties.saved", new Object[]{metadata.getName()}).withStyle(ChatFormatting.GREEN), true);
         } else {
            player.displayClientMessage(Component.literal("Failed to save template properties").withStyle(ChatFormatting.RED), true);
         }
      }
   }

   /**
    * Restores an attribute value from its wire text. Null or empty text gives JsonNull, and text
    * the parser accepts gives the parsed element. Text that makes the parser throw
    * JsonSyntaxException is kept whole as a string primitive, so a syntax error keeps the raw
    * value instead of failing the packet.
    */
   public static JsonElement parseJson(String json) {
      if (json == null || json.isEmpty()) {
         return JsonNull.INSTANCE;
      } else {
         try {
            return JsonParser.parseString(json);
         } catch (JsonSyntaxException e) {
            return new JsonPrimitive(json);
         }
      }
   }

   public String getTemplateId() {
      return this.templateId;
   }

   public boolean isEnableGeneration() {
      return this.enableGeneration;
   }

   public int getGenerationWeight() {
      return this.generationWeight;
   }

   public int getConnectionLayerDepth() {
      return this.connectionLayerDepth;
   }

   public int getMinGenerationHeight() {
      return this.minGenerationHeight;
   }

   public int getMaxGenerationHeight() {
      return this.maxGenerationHeight;
   }

   public boolean isGenerateOnSurface() {
      return this.generateOnSurface;
   }

   /**
    * Returns the map itself, not a copy, so changes made by a caller are seen by this packet.
    */
   public Map<String, JsonElement> getCustomAttributes() {
      return this.customAttributes;
   }
}
