MODULE_NAME='<SAMPLE_MODULE>'(DEV vdvDuetModule, DEV dvPhysicalDevice)

(* NetLinx stub of a Java module. Regenerate writes the module name above and the *)
(* properties below from the manifest of the module project.                     *)

DEFINE_VARIABLE

<DUET_PROPERTY>

DEFINE_START

DEFINE_PROGRAM
