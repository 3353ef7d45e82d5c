package torrerix.design;

import java.util.Collection;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.map.MapperConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.jsontype.NamedType;
import org.codehaus.jackson.map.jsontype.TypeIdResolver;
import org.codehaus.jackson.map.jsontype.impl.ClassNameIdResolver;
import org.codehaus.jackson.type.JavaType;

/**
 * The typing design.json is read with: the class names it holds, as NON_FINAL default typing
 * writes them, may name the design's own classes and the JDK's collections, maps and boxed
 * values, and no other class, so a project file can't have any other class made while it is read.
 */
public class DesignTyping extends ObjectMapper.DefaultTypeResolverBuilder {

	public DesignTyping() {
		super(ObjectMapper.DefaultTyping.NON_FINAL);
		init(JsonTypeInfo.Id.CLASS, null);
		inclusion(JsonTypeInfo.As.WRAPPER_ARRAY);
	}

	@Override
	protected TypeIdResolver idResolver(MapperConfig<?> config, JavaType baseType, Collection<NamedType> subtypes, boolean forSer, boolean forDeser) {
		return new ClassNameIdResolver(baseType, config.getTypeFactory()) {

			@Override
			public JavaType typeFromId(String id) {
				boolean design = id.startsWith("torrerix.design.");
				if (design || id.matches("java\\.(util|lang)\\.\\w+")) {
					JavaType type = super.typeFromId(id);
					Class<?> raw = type.getRawClass();
					if (design || Collection.class.isAssignableFrom(raw) || Map.class.isAssignableFrom(raw) || Number.class.isAssignableFrom(raw) || raw == Boolean.class || raw == Character.class || raw == String.class)
						return type;
				}
				throw new IllegalArgumentException("A design can't hold a " + id);
			}

		};
	}

}
