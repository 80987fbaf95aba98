// Module :a of the example project.
