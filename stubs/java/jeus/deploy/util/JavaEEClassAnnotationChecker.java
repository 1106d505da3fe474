// Stand-in for the host server's code, not the real one: see README.md.
package jeus.deploy.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import jeus.deploy.archivist.AbstractArchive;

/**
 * Stand-in for the host server's annotation checker: reads a class file of an archive and tells
 * whether the class carries an annotation of the given kind.
 */
public class JavaEEClassAnnotationChecker {
    public enum CheckerType {
        RESTFULWEBSERVICE("Ljavax/ws/rs/Path;", "Ljavax/ws/rs/ext/Provider;", "Ljavax/ws/rs/ApplicationPath;");

        private final List<String> descriptors;

        CheckerType(String... descriptors) {
            this.descriptors = Arrays.asList(descriptors);
        }
    }

    /** The boolean and the other checker types of the host's signature are not used here. */
    public static boolean checkIfTheClassHasTargetAnnotation(AbstractArchive archive, String entry, boolean unused,
            final CheckerType type, CheckerType[] others) throws IOException {
        final boolean[] found = new boolean[1];
        InputStream in = archive.getEntry(entry);
        try {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    found[0] |= type.descriptors.contains(descriptor);
                    return null;
                }
            }, ClassReader.SKIP_CODE);
        } finally {
            in.close();
        }
        return found[0];
    }
}
