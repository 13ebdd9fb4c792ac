package com.qihoo.wd.micropatch;

import com.qihoo.wd.micropatch.advice.TypeNames;
import com.qihoo.wd.micropatch.common.PluginMatchStructure;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

public class ClassInstrumenter
{
    public static byte[] instrument(final ClassLoader loader,Class<?> classBeingRedefined,byte[] classfileBuffer,PluginManager checker,PluginMatchStructure match)
    {

        ClassReader reader = new ClassReader(classfileBuffer);

        // COMPUTE_FRAMES needs common superclasses. They are resolved through the target class's
        // loader, because that loader can see the classes being compared.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected String getCommonSuperClass(String type1, String type2)
            {
                return TypeNames.commonSuperName(type1,type2,loader);

            }
        };
        PatchClassVisitor visitor = new PatchClassVisitor(Opcodes.ASM9,writer,loader,checker,match);

        //execute
        reader.accept(visitor, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);

        return writer.toByteArray();

    }





}
