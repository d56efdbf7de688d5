package analytics

// The measurement source a caller hands to the type-8 handler.
interface MeasurementClient
