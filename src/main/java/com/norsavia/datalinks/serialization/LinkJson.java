/*
 * Reads and writes a link configuration as a JSON document that wraps the config object together
 * with a format version, a registered link-type name and the config's class name. Saving fills a
 * LinkJsonEnvelope and writes it with one shared ObjectMapper. Loading reads the whole tree,
 * rejects a higher format version, resolves the concrete config class and converts only the config
 * node to that class. The mapper is built once and applies every rule to both directions: it maps
 * fields only and skips transient, deprecated, RebuiltOnLoad and null fields. It also encrypts
 * GriffinSecret strings, records the class of a nested link config, creates beans without running
 * their constructors and applies any readResolve method after reading.
 */
package com.norsavia.datalinks.serialization;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.BeanDeserializerBuilder;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.deser.SettableBeanProperty;
import com.fasterxml.jackson.databind.deser.ValueInstantiator;
import com.fasterxml.jackson.databind.deser.ValueInstantiators;
import com.fasterxml.jackson.databind.deser.std.DelegatingDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.introspect.AnnotatedField;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.fasterxml.jackson.databind.jsontype.PolymorphicTypeValidator;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.norsavia.common.serialization.GriffinSecret;
import com.norsavia.common.serialization.RebuiltOnLoad;
import com.norsavia.common.serialization.SecretCodec;
import com.norsavia.datalinks.DataLinkTypes;
import com.norsavia.datalinks.IDataLinkConfig;
import com.norsavia.datalinks.LinkTagInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sun.reflect.ReflectionFactory;

/**
 * Serializer for the portable <code>.linkj</code> link-config file.
 *
 * <p>A link is saved as an {@link IDataLinkConfig} directly. The config instance goes to JSON as a
 * field-based bean; <code>@GriffinSecret</code> String fields are encrypted with {@link SecretCodec},
 * and the nested {@link com.norsavia.datalinks.LinkTagInfo} config data carries its
 * concrete class in {@code @class}. On load the concrete config class is resolved from the
 * <code>linkType</code> and <code>configClass</code> carried in the envelope.</p>
 *
 * <p>The config fields sit under a <code>"config"</code> node beside <code>formatVersion</code>,
 * <code>linkType</code> and <code>configClass</code>.</p>
 */
public final class LinkJson {

    /** Portable-file format version. */
    public static final int FORMAT_VERSION = 1;

    /**
     * Built once when the class initialises. save, load and mapper() all share this instance, so a
     * setting added in buildMapper affects every file and every caller that embeds config JSON.
     */
    private static final ObjectMapper MAPPER = buildMapper();

    private LinkJson() { }

    /** The shared mapper, for callers that embed config JSON in another structure. */
    public static ObjectMapper mapper() {
        return MAPPER;
    }

    // ---- save -------------------------------------------------------------------------------

    /** Serializes <code>config</code> as a pretty-printed <code>.linkj</code> document. */
    public static void save(IDataLinkConfig config, OutputStream out) throws IOException {
        LinkJsonEnvelope envelope = new LinkJsonEnvelope();
        envelope.formatVersion = FORMAT_VERSION;
        // This is null when the config's exact class is not registered under any link type.
        // Because nulls are omitted, the file then has no linkType, and load falls back to
        // configClass.
        envelope.linkType = findLinkTypeName(config.getClass());
        envelope.configClass = config.getClass().getName();
        envelope.config = config;
        // config is declared as the interface, but Jackson picks its serializer from the runtime
        // object, so the concrete class's fields are written. No type id is added, which is why
        // configClass is stored beside it.
        MAPPER.writerFor(LinkJsonEnvelope.class).withDefaultPrettyPrinter().writeValue(out, envelope);
    }

    // ---- load -------------------------------------------------------------------------------

    /**
     * Reads a <code>.linkj</code> document and returns the contained IDataLinkConfig, or null if the
     * stream is empty or has no config. Reads the {@code config} node directly as the resolved
     * config class.
     */
    public static IDataLinkConfig load(InputStream in) throws IOException {
        JsonNode root;
        try (JsonParser parser = MAPPER.getFactory().createParser(in)) {
            // Peeking at the first token lets an empty stream return null instead of failing
            // inside readTree, which starts from this already-read token.
            if (parser.nextToken() == null) {
                return null;
            }
            root = MAPPER.readTree(parser);
        }
        if (root == null || root.isNull()) {
            return null;
        }
        // A missing or non-numeric formatVersion reads as 0 and passes. Only a value above
        // FORMAT_VERSION is rejected; for example, 2 is rejected while this reads 1.
        int version = root.path("formatVersion").asInt(0);
        if (version > FORMAT_VERSION) {
            throw new IOException("This .linkj declares formatVersion " + version
                    + " and was written by a newer build. This build reads version " + FORMAT_VERSION + ".");
        }
        // Only the config subtree is bound. The envelope class is never deserialized, because its
        // config field is the interface type and carries no type id.
        JsonNode configNode = root.get("config");
        if (configNode == null || configNode.isNull()) {
            return null;
        }
        String linkType = root.path("linkType").asText(null);
        String configClass = root.path("configClass").asText(null);
        Class<? extends IDataLinkConfig> cls = resolveConfigClass(linkType, configClass);
        return MAPPER.treeToValue(configNode, cls);
    }

    /** Resolves the config class from <code>linkType</code>, falling back to <code>configClass</code>. */
    private static Class<? extends IDataLinkConfig> resolveConfigClass(String linkType, String configClass)
            throws IOException {
        // The registry entry for linkType wins over the stored class name. If the registry maps
        // the type to a class that cannot be loaded, or to a class that is not a config, that
        // gives null and the stored configClass is tried next.
        if (linkType != null && !linkType.isEmpty()) {
            String registered = DataLinkTypes.getLinkConfigClassName(linkType);
            Class<? extends IDataLinkConfig> cls = asConfigClass(registered);
            if (cls != null) {
                return cls;
            }
        }
        Class<? extends IDataLinkConfig> cls = asConfigClass(configClass);
        if (cls != null) {
            return cls;
        }
        throw new IOException("Cannot resolve the data link type for this .linkj. linkType=" + linkType
                + " configClass=" + configClass
                + ". Check that the link type is registered in stdlinks.cfg or customlinks.cfg and that its jar is installed.");
    }

    /** Loads <code>name</code> if it names an {@link IDataLinkConfig} class, else null. */
    private static Class<? extends IDataLinkConfig> asConfigClass(String name) {
        // Null, empty or whitespace-only names are unresolved. Other names are trimmed before
        // loading.
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        try {
            // The single-argument forName uses this class's loader and runs the named class's
            // static initialisers.
            Class<?> raw = Class.forName(name.trim());
            // A class that exists but does not implement IDataLinkConfig counts as unresolved
            // rather than as an error.
            if (IDataLinkConfig.class.isAssignableFrom(raw)) {
                return raw.asSubclass(IDataLinkConfig.class);
            }
            return null;
        } catch (ClassNotFoundException ex) {
            return null;
        }
    }

    /**
     * Reverse lookup over every registered link type name. It returns the first name whose config
     * class name equals cls exactly, so a subclass of a registered config class gets null.
     */
    private static String findLinkTypeName(Class<?> cls) {
        String target = cls.getName();
        for (String name : DataLinkTypes.getLinkTypeNames()) {
            if (target.equals(DataLinkTypes.getLinkConfigClassName(name))) {
                return name;
            }
        }
        return null;
    }

    // ---- mapper -----------------------------------------------------------------------------

    private static ObjectMapper buildMapper() {
        ObjectMapper mapper = new ObjectMapper();

        // Honour `transient`, so transient fields stay out of the file.
        mapper.enable(MapperFeature.PROPAGATE_TRANSIENT_MARKER);

        // Field-based: only fields are properties. Getters, setters and creators are off so no
        // Jackson-synthesized property hides a field. @JsonIgnore still excludes a field either way.
        mapper.setVisibility(mapper.getSerializationConfig().getDefaultVisibilityChecker()
                .withFieldVisibility(JsonAutoDetect.Visibility.ANY)
                .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withIsGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withSetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withCreatorVisibility(JsonAutoDetect.Visibility.NONE));

        // @Deprecated and @RebuiltOnLoad fields are skipped, keeping the document to data fields only.
        mapper.setAnnotationIntrospector(new SkipRebuiltAndDeprecatedFields());

        // Omit null fields rather than writing "foo": null for every unset one.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        // Configs with no mappable fields are written as {} instead of failing.
        mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        // These three switches let a file with extra or dropped fields still load. An @class that
        // cannot be resolved yields null for that value instead of an exception.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        mapper.disable(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE);
        mapper.disable(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES);

        // LinkTagInfo.linkConfigData holds a nested Serializable config; record that element's
        // concrete type (`@class`) so it rebuilds as the right config class. Polymorphic types are
        // limited to the allowed package prefixes.
        mapper.addMixIn(LinkTagInfo.class, LinkTagInfoMixin.class);
        // The validator is consulted for the @class ids enabled by the mixin above.
        mapper.setPolymorphicTypeValidator(linkConfigDataValidator());

        // One module: field-based instantiation, readResolve hooks and @GriffinSecret handling.
        mapper.registerModule(new GriffinLinkModule());
        return mapper;
    }

    private static PolymorphicTypeValidator linkConfigDataValidator() {
        // allowIfSubType with a String matches by class-name prefix. Any class whose name starts
        // with one of these is accepted as an @class value, and every other name is rejected.
        return BasicPolymorphicTypeValidator.builder()
                .allowIfSubType("com.norsavia")
                .allowIfSubType("com.uss")
                .allowIfSubType("java.lang")
                .allowIfSubType("java.util")
                .build();
    }

    private static final class SkipRebuiltAndDeprecatedFields extends JacksonAnnotationIntrospector {
        @Override
        public boolean hasIgnoreMarker(AnnotatedMember m) {
            // Only fields are checked, since fields are the only visible members. A Deprecated or
            // RebuiltOnLoad field is neither written nor read, so after loading it keeps whatever
            // the instantiator or readResolve leaves in it.
            if (m instanceof AnnotatedField
                    && (m.getAnnotation(Deprecated.class) != null
                            || m.getAnnotation(RebuiltOnLoad.class) != null)) {
                return true;
            }
            return super.hasIgnoreMarker(m);
        }
    }

    /** Element-class typing for {@code LinkTagInfo.linkConfigData}. */
    private abstract static class LinkTagInfoMixin {
        /**
         * The mixin field's name and declared type must match the field in LinkTagInfo for this
         * annotation to attach to it.
         */
        @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
        Serializable linkConfigData;
    }

    private static final class GriffinLinkModule extends SimpleModule {
        GriffinLinkModule() {
            super("GriffinLinkModule", new Version(1, 0, 0, null, "com.norsavia", "GriffinDataLinkCore"));
        }

        @Override
        public void setupModule(SetupContext context) {
            // The base class registers its own serializers and deserializers first; the hooks
            // below are then added on top.
            super.setupModule(context);
            context.addValueInstantiators(new SerializationInstantiators());
            // readResolve wraps the finished bean deserializer, so it runs after the secret fields
            // have been decrypted and set.
            context.addBeanDeserializerModifier(new ReadResolveModifier());
            context.addBeanSerializerModifier(new SecretSerializerModifier());
            context.addBeanDeserializerModifier(new SecretDeserializerModifier());
        }
    }

    // ---- @GriffinSecret ---------------------------------------------------------------------

    /** Encrypts {@link GriffinSecret} String fields on write, via the shared {@link SecretCodec}. */
    private static final class SecretSerializerModifier extends BeanSerializerModifier {
        @Override
        public List<BeanPropertyWriter> changeProperties(SerializationConfig config, BeanDescription beanDesc,
                                                         List<BeanPropertyWriter> beanProperties) {
            // Called once per bean class when its serializer is built. The list is edited in place
            // and returned unchanged in size and order.
            for (BeanPropertyWriter writer : beanProperties) {
                if (isSecret(writer.getMember())) {
                    writer.assignSerializer(new SecretSerializer());
                }
            }
            return beanProperties;
        }
    }

    /** Decrypts {@link GriffinSecret} String fields on read, mirroring {@link SecretSerializerModifier}. */
    private static final class SecretDeserializerModifier extends BeanDeserializerModifier {
        @Override
        public BeanDeserializerBuilder updateBuilder(DeserializationConfig config, BeanDescription beanDesc,
                                                     BeanDeserializerBuilder builder) {
            // Secret properties are collected first so the builder's properties are not changed
            // while its iterator is open.
            ArrayList<SettableBeanProperty> secrets = new ArrayList<SettableBeanProperty>();
            for (Iterator<SettableBeanProperty> it = builder.getProperties(); it.hasNext(); ) {
                SettableBeanProperty prop = it.next();
                if (isSecret(prop.getMember())) {
                    secrets.add(prop);
                }
            }
            for (SettableBeanProperty prop : secrets) {
                // Replace the existing property with one that decrypts its value.
                builder.addOrReplaceProperty(prop.withValueDeserializer(new SecretDeserializer()), true);
            }
            return builder;
        }
    }

    /**
     * Only a String field qualifies. A GriffinSecret annotation on any other field type is
     * ignored, and that field is written and read as plain data.
     */
    private static boolean isSecret(AnnotatedMember member) {
        return member != null
                && member.getAnnotation(GriffinSecret.class) != null
                && String.class.equals(member.getRawType());
    }

    private static final class SecretSerializer extends StdSerializer<Object> {
        SecretSerializer() {
            super(Object.class);
        }

        @Override
        public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            // The cast holds because isSecret admits only String members. Null values never reach
            // this method, because NON_NULL inclusion drops them first.
            gen.writeString(SecretCodec.encrypt((String) value));
        }
    }

    private static final class SecretDeserializer extends StdDeserializer<String> {
        SecretDeserializer() {
            super(String.class);
        }

        @Override
        public String deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // An explicit JSON null stays null instead of being passed to decrypt.
            if (p.currentToken() == JsonToken.VALUE_NULL) {
                return null;
            }
            return SecretCodec.decrypt(p.getValueAsString());
        }
    }

    // ---- field-based instantiation ----------------------------------------------------------

    /**
     * Supplies a constructor-free instantiator for every {@link Serializable}, non-enum bean outside
     * the {@code java.} packages; other beans, or ones the instantiator cannot be built for, keep the
     * default instantiator.
     */
    private static final class SerializationInstantiators extends ValueInstantiators.Base {
        @Override
        public ValueInstantiator findValueInstantiator(DeserializationConfig config, BeanDescription beanDesc,
                                                       ValueInstantiator defaultInstantiator) {
            // Enums, java.* classes and classes that are not Serializable keep Jackson's default
            // instantiator. For example, a Serializable config class gets the constructor-free
            // instantiator, while java.util.ArrayList does not.
            Class<?> raw = beanDesc.getBeanClass();
            if (raw == null || !Serializable.class.isAssignableFrom(raw)
                    || raw.isEnum() || raw.getName().startsWith("java.")) {
                return defaultInstantiator;
            }
            // Any failure while building the serialization constructor falls back to the default
            // instantiator rather than failing the mapper.
            try {
                return new SerializationValueInstantiator(raw);
            } catch (Exception ex) {
                return defaultInstantiator;
            }
        }
    }

    /** Serialization-style instantiator; instantiates without running the bean's constructors. */
    private static final class SerializationValueInstantiator extends ValueInstantiator.Base {
        private final Constructor<?> serializationCtor;

        SerializationValueInstantiator(Class<?> raw) throws NoSuchMethodException {
            super(raw);
            Constructor<?> objectCtor = Object.class.getDeclaredConstructor();
            // The returned constructor runs only Object's no-arg constructor, so no constructor or
            // field initialiser of raw or its superclasses runs. Fields absent from the JSON
            // therefore stay null, 0 or false rather than taking constructor defaults.
            this.serializationCtor = ReflectionFactory.getReflectionFactory()
                    .newConstructorForSerialization(raw, objectCtor);
            this.serializationCtor.setAccessible(true);
        }

        @Override
        public boolean canCreateUsingDefault() {
            // Reporting default creation tells Jackson to call createUsingDefault and then set
            // each property on the empty instance.
            return true;
        }

        @Override
        public Object createUsingDefault(DeserializationContext ctxt) throws IOException {
            try {
                return serializationCtor.newInstance();
            } catch (Exception ex) {
                // A reflective failure is wrapped in an IOException that names the bean type, so
                // load reports it like a read error.
                throw new IOException("Failed to instantiate " + getValueTypeDesc(), ex);
            }
        }
    }

    /**
     * Wraps the deserializer of any bean that declares a no-arg {@code readResolve()} (in its class or
     * a superclass), so the method's result replaces the freshly read instance.
     */
    private static final class ReadResolveModifier extends BeanDeserializerModifier {
        @Override
        public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config, BeanDescription beanDesc,
                                                      JsonDeserializer<?> deserializer) {
            // Checked once per bean class when its deserializer is built. Classes without
            // readResolve keep their plain deserializer.
            Method readResolve = findReadResolve(beanDesc.getBeanClass());
            if (readResolve == null) {
                return deserializer;
            }
            return new ReadResolveDeserializer(deserializer, readResolve);
        }
    }

    private static Method findReadResolve(Class<?> cls) {
        // Walks from the bean class up through its superclasses, stopping before Object. The
        // nearest declaration wins.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                // getDeclaredMethod with no parameter types matches only the no-arg readResolve,
                // whatever its access.
                Method m = c.getDeclaredMethod("readResolve");
                // Made accessible so a private or protected readResolve can be invoked.
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignore) {
                // check superclass
            }
        }
        return null;
    }

    private static final class ReadResolveDeserializer extends DelegatingDeserializer {
        private final Method readResolve;

        ReadResolveDeserializer(JsonDeserializer<?> delegatee, Method readResolve) {
            super(delegatee);
            this.readResolve = readResolve;
        }

        @Override
        protected JsonDeserializer<?> newDelegatingInstance(JsonDeserializer<?> newDelegatee) {
            // Jackson calls this when it resolves or contextualizes the wrapped deserializer.
            // Returning a new wrapper keeps readResolve applied to the replacement delegate.
            return new ReadResolveDeserializer(newDelegatee, readResolve);
        }

        @Override
        public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            return applyReadResolve(super.deserialize(p, ctxt));
        }

        @Override
        public Object deserialize(JsonParser p, DeserializationContext ctxt, Object intoValue) throws IOException {
            // The read-into-existing-instance path is wrapped as well, so both entry points return
            // the resolved object.
            return applyReadResolve(super.deserialize(p, ctxt, intoValue));
        }

        private Object applyReadResolve(Object value) throws IOException {
            // A null from the delegate, as for a JSON null, skips readResolve.
            if (value == null) {
                return null;
            }
            try {
                // The method's return value, which may be a different object, replaces the freshly
                // read instance. Any exception it throws is wrapped with the class name.
                return readResolve.invoke(value);
            } catch (Exception ex) {
                throw new IOException("readResolve failed for " + value.getClass().getName(), ex);
            }
        }
    }

    /** The on-disk structured document. */
    public static final class LinkJsonEnvelope {
        /**
         * These are public fields, and field visibility is ANY, so each one is written under its
         * own name. A null linkType or configClass is left out of the file.
         */
        public int formatVersion;
        public String linkType;
        public String configClass;
        public IDataLinkConfig config;
    }
}
